/*
 * Settings screen for one firewall policy: whether its calls are hidden from the call log, and
 * which of three actions applies to calls and which to messages. Each choice is stored in the
 * default shared preferences under a key ending in the policy key from the launching intent. If
 * the policy id equals the stored "firewall_option", the choice is also copied into system
 * settings under the key without that ending. onCreate wires the widgets and reads the intent,
 * onResume reloads their checked state, and onPreferenceChange saves each edit.
 */
package com.android.monitor.firewall;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RadioButtonPreference;
import android.provider.Settings;

import com.android.monitor.R;

import java.util.ArrayList;

public class WhitelistSetting extends PreferenceActivity implements OnPreferenceChangeListener{
    private SharedPreferences mPref;
    private CheckBoxPreference mPrefSkipInCallog;
    private Preference mMembers;
    /**
     * Suffix appended to every shared-preference key; if the intent lacks a "key" extra it stays
     * null and Java concatenation yields a "null" suffix.
     */
    private String mKey;
    /**
     * Compared with "firewall_option" to decide whether edits also go to system settings; defaults
     * to 0.
     */
    private int mId;

    /**
     * A radio's position in its list is the value stored for it, so the order of the add calls
     * below defines the saved codes 0, 1 and 2.
     */
    private ArrayList<RadioButtonPreference> mAction_calls = new ArrayList<RadioButtonPreference>();
    private ArrayList<RadioButtonPreference> mAction_mss = new ArrayList<RadioButtonPreference>();
    private RadioButtonPreference mAction_call_1, mAction_call_2, mAction_call_3;
    private RadioButtonPreference mAction_ms_1, mAction_ms_2, mAction_ms_3;

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        addPreferencesFromResource(R.xml.whitelist_setting_pref);

        mPrefSkipInCallog = (CheckBoxPreference) findPreference("show_in_calllog");
        mPrefSkipInCallog.setOnPreferenceChangeListener(this);

        mMembers = findPreference("white_list_members");

        mAction_call_1 = (RadioButtonPreference)findPreference("call_action_1");
        mAction_call_2 = (RadioButtonPreference)findPreference("call_action_2");
        mAction_call_3 = (RadioButtonPreference)findPreference("call_action_3");
        mAction_calls.add(mAction_call_1);
        mAction_calls.add(mAction_call_2);
        mAction_calls.add(mAction_call_3);
        mAction_ms_1 = (RadioButtonPreference)findPreference("ms_action_1");
        mAction_ms_2 = (RadioButtonPreference)findPreference("ms_action_2");
        mAction_ms_3 = (RadioButtonPreference)findPreference("ms_action_3");
        mAction_mss.add(mAction_ms_1);
        mAction_mss.add(mAction_ms_2);
        mAction_mss.add(mAction_ms_3);

        // One listener serves every widget; onPreferenceChange tells them apart by identity and
        // list membership.
        for(RadioButtonPreference p : mAction_calls) {
            p.setOnPreferenceChangeListener(this);
        }
        for(RadioButtonPreference p : mAction_mss) {
            p.setOnPreferenceChangeListener(this);
        }

        Intent intent = getIntent();
        if(intent != null) {
            boolean showMemberList = intent.getBooleanExtra("showMemberList", false);
            // The member-list entry is shown only when the caller passes showMemberList as true.
            if(!showMemberList) {
                getPreferenceScreen().removePreference(mMembers);
            }
            mKey = intent.getStringExtra("key");
            mId = intent.getIntExtra("id", 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshPref();
    }

    private void refreshPref() {
        // The flag is stored as an int, 1 or 0, not as a boolean.
        mPrefSkipInCallog.setChecked(mPref.getInt("firewall_hide_calllog"+mKey, 0) != 0);

        // The stored index goes straight to get, so it must be 0 to 2 or an
        // IndexOutOfBoundsException is thrown.
        int index = mPref.getInt("firewall_call_act"+mKey, 0);
        setAction(mAction_calls.get(index), mAction_calls);
        index = mPref.getInt("firewall_sms_act"+mKey, 0);
        setAction(mAction_mss.get(index), mAction_mss);
    }

    /**
     * Checks p, then unchecks every other radio in the group, so one option per group ends up
     * selected.
     */
    private void setAction(RadioButtonPreference p, ArrayList<RadioButtonPreference> ps) {
        p.setChecked(true);

        for(RadioButtonPreference next : ps) {
            if(p != next) {
                next.setChecked(false);
            }
        }
    }

    public boolean onPreferenceChange(Preference preference, Object objValue) {
        int curOption = mPref.getInt("firewall_option", 0);
        boolean isCurrentPolicy = curOption == mId;

        if(preference == mPrefSkipInCallog) {
            mPref.edit().putInt("firewall_hide_calllog"+mKey, (Boolean)objValue ? 1 : 0).commit();
            if(isCurrentPolicy) {
                Settings.System.putInt(this.getContentResolver(), 
                        "firewall_hide_calllog", (Boolean)objValue ? 1 : 0);
            }
        } else if(mAction_calls.indexOf(preference) != -1) {
            RadioButtonPreference p = (RadioButtonPreference)preference;
            // Returning false rejects the change, so tapping the already-selected radio leaves it
            // checked and writes nothing.
            if(p.isChecked() && !(Boolean)objValue) { // avoid uncheck self
                return false; // continue to persist checked item
            } else {
                setAction(p, mAction_calls);
            }
            // Tapping call_action_2 stores 1 under "firewall_call_act"+mKey, and also writes
            // system setting firewall_call_act = 1 when mId equals firewall_option.
            int index = mAction_calls.indexOf(preference);
            mPref.edit().putInt("firewall_call_act"+mKey, index).commit();
            if(isCurrentPolicy) {
                Settings.System.putInt(this.getContentResolver(), 
                        "firewall_call_act", index);
            }
        } else if(mAction_mss.indexOf(preference) != -1) {
            RadioButtonPreference p = (RadioButtonPreference)preference;
            if(p.isChecked() && !(Boolean)objValue) { // avoid uncheck self
                return false; // continue to persist checked item
            } else {
                setAction(p, mAction_mss);
            }
            int index = mAction_mss.indexOf(preference);
            mPref.edit().putInt("firewall_sms_act"+mKey, index).commit();
            if(isCurrentPolicy) {
                Settings.System.putInt(this.getContentResolver(), 
                        "firewall_sms_act", index);
            }
        } 
        // True lets the framework apply the new value, including the checkbox's new state.
        return true;
    }
}
