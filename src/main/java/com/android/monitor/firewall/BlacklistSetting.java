/*
 * Edits the blocking settings for one firewall list entry: whether blocked calls are hidden from
 * the call log, and which of three actions applies to calls and which to messages. Every value is
 * stored in the default SharedPreferences under a name ending with the "key" extra. onResume reads
 * those values back onto the screen, and onPreferenceChange writes each user change back to them.
 * When the "id" extra equals the stored "firewall_option", a change is also copied into
 * Settings.System without the suffix. The checkbox and the six radio buttons all share this
 * activity as their change listener.
 */
package com.android.monitor.firewall;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RadioButtonPreference;
import android.provider.Settings;

import com.android.monitor.R;

import java.util.ArrayList;
import java.util.Iterator;

public class BlacklistSetting extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {

    /**
     * mId is compared with the stored "firewall_option" to decide whether changes also reach
     * system settings. mKey is appended to every stored name, so each entry keeps its own values;
     * for example, key "2" reads "firewall_call_act2".
     */
    private int mId;
    private String mKey;
    private SharedPreferences mPref;
    private CheckBoxPreference mPrefSkipInCallog;
    /**
     * A radio button's position in this list (0 to 2) is the value saved for it, so the order of
     * the add calls in onCreate fixes what each stored number means.
     */
    private ArrayList<RadioButtonPreference> mAction_calls = new ArrayList<RadioButtonPreference>();
    private RadioButtonPreference mAction_call_1;
    private RadioButtonPreference mAction_call_2;
    private RadioButtonPreference mAction_call_3;
    private ArrayList<RadioButtonPreference> mAction_mss = new ArrayList<RadioButtonPreference>();
    private RadioButtonPreference mAction_ms_1;
    private RadioButtonPreference mAction_ms_2;
    private RadioButtonPreference mAction_ms_3;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        addPreferencesFromResource(R.xml.blacklist_setting_pref);
        mPrefSkipInCallog = (CheckBoxPreference) findPreference("show_in_calllog");
        mPrefSkipInCallog.setOnPreferenceChangeListener(this);

        mAction_call_1 = (RadioButtonPreference) findPreference("call_action_1");
        mAction_call_2 = (RadioButtonPreference) findPreference("call_action_2");
        mAction_call_3 = (RadioButtonPreference) findPreference("call_action_3");
        mAction_calls.add(mAction_call_1);
        mAction_calls.add(mAction_call_2);
        mAction_calls.add(mAction_call_3);

        mAction_ms_1 = (RadioButtonPreference) findPreference("ms_action_1");
        mAction_ms_2 = (RadioButtonPreference) findPreference("ms_action_2");
        mAction_ms_3 = (RadioButtonPreference) findPreference("ms_action_3");
        mAction_mss.add(mAction_ms_1);
        mAction_mss.add(mAction_ms_2);
        mAction_mss.add(mAction_ms_3);

        // Both radio groups and the checkbox share one listener; onPreferenceChange tells them
        // apart by identity and by list membership.
        Iterator<RadioButtonPreference> it = mAction_calls.iterator();
        while (it.hasNext()) {
            RadioButtonPreference i = it.next();
            i.setOnPreferenceChangeListener(this);
        }

        it = mAction_mss.iterator();
        while (it.hasNext()) {
            RadioButtonPreference i = it.next();
            i.setOnPreferenceChangeListener(this);
        }

        // A missing "id" extra falls back to 0, so that entry counts as the active one whenever
        // "firewall_option" is also unset.
        Intent i = getIntent();
        if (i != null) {
            mKey = i.getStringExtra("key");
            mId = i.getIntExtra("id", 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so values changed while the screen was hidden are shown again.
        refreshPref();
    }

    /**
     * Unset values read as 0, which leaves the checkbox unchecked and selects the first action of
     * each group; a stored index must stay within 0 to 2 because it indexes a three-element list.
     */
    private void refreshPref() {
        mPrefSkipInCallog.setChecked(mPref.getInt("firewall_hide_calllog"
                + mKey, 0) != 0);

        int index = mPref.getInt("firewall_call_act" + mKey, 0);
        setAction(mAction_calls.get(index), mAction_calls);

        index = mPref.getInt("firewall_sms_act" + mKey, 0);
        setAction(mAction_mss.get(index), mAction_mss);
    }

    /**
     * Gives radio-group behaviour: the chosen button is checked and every other button in the same
     * list is unchecked, compared by reference.
     */
    private void setAction(RadioButtonPreference pref,
            ArrayList<RadioButtonPreference> array) {
        pref.setChecked(true);

        Iterator<RadioButtonPreference> it = array.iterator();
        while (it.hasNext()) {
            RadioButtonPreference i = it.next();
            if (pref != i) {
                i.setChecked(false);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Read on every change rather than once, so a switch of the active option made since
        // onCreate still decides the mirroring.
        int curOption = mPref.getInt("firewall_option", 0);
        // Only the currently active option is mirrored into the system settings
        boolean isCurrentPolicy = curOption == mId;

        if (preference == mPrefSkipInCallog) {
            mPref.edit()
                    .putInt("firewall_hide_calllog" + mKey,
                            (Boolean) newValue == true ? 1 : 0).commit();

            if (isCurrentPolicy) {
                Settings.System.putInt(getContentResolver(),
                        "firewall_hide_calllog", (Boolean) newValue == true ? 1 : 0);
            }
        } else if (mAction_calls.indexOf(preference) != -1) {
            RadioButtonPreference pref = (RadioButtonPreference) preference;
            // A tap on the already-checked button asks to uncheck it; returning false rejects
            // that, so one action always stays selected.
            if (pref.isChecked() && ((Boolean) newValue == false)) {
                return false;
            } else {
                setAction(pref, mAction_calls);

                // For example, tapping the third call button stores 2 under "firewall_call_act"
                // plus the key.
                int index = mAction_calls.indexOf(preference);
                mPref.edit().putInt("firewall_call_act" + mKey, index).commit();

                if (isCurrentPolicy) {
                    Settings.System.putInt(getContentResolver(),
                            "firewall_call_act", index);
                }
            }
        } else if (mAction_mss.indexOf(preference) != -1) {
            RadioButtonPreference pref = (RadioButtonPreference) preference;
            if (pref.isChecked() && ((Boolean) newValue == false)) {
                return false;
            } else {
                setAction(pref, mAction_mss);

                int index = mAction_mss.indexOf(preference);
                mPref.edit().putInt("firewall_sms_act" + mKey, index).commit();

                if (isCurrentPolicy) {
                    Settings.System.putInt(getContentResolver(),
                            "firewall_sms_act", index);
                }
            }
        }

        // Returning true lets the preference apply its new checked state itself.
        return true;
    }

}
