/*
 * Presents six mutually exclusive call-filtering options as radio preferences plus two checkboxes,
 * and mirrors the chosen option into system settings, default shared preferences and an ongoing
 * status notification. Selecting a radio runs onSelected, which clears the other radios through
 * setRadioStatus, writes the blacklist, whitelist and incoming-call-limit system values, and lets
 * the chosen RadioPreference write its own per-option values. It then refreshes the notification
 * when that is enabled and stores the option index 0 to 5 under "firewall_option". onResume reads
 * that index back to reselect a radio, and onPause stores it again. The static updateNotification
 * entry point rebuilds the notification from the stored preferences alone, without this activity.
 */
package com.android.monitor.firewall;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.security.ChooseLockSettingsHelper;

import com.android.monitor.R;

/**
 * Settings for the Firewall.
 * 
 */
public class FirewallSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, RadioPreference.OnSelectedListener {

    /**
     * The six radio fields map to option indexes 0 to 5 in declaration order, the same order used
     * by getCurrentOption, onResume and convertIdToTitle.
     */
    private RadioPreference mNoFirewall;

    private RadioPreference mRejectList;

    private RadioPreference mRejectStranger;

    private RadioPreference mRejectAll;

    private RadioPreference mAcceptStarred;

    private RadioPreference mAcceptList;

    /**
     * Its checked state is read directly in onSelected, while the static updateNotification reads
     * the stored "show_notification" value instead, defaulting to true.
     */
    private CheckBoxPreference mShowNotification;

    /**
     * Mirrors the system setting "anti_stranger_call" rather than its own stored value; onResume
     * reloads it and onPreferenceChange writes it back as 1 or 0.
     */
    private CheckBoxPreference mAntiStranger;

    private SharedPreferences mPref;

    /**
     * Used only in onCreate to decide whether the firewall password must be confirmed before the
     * settings can be used.
     */
    private ChooseLockSettingsHelper mSecurityHelper;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        addPreferencesFromResource(R.xml.firewall_settings);

        mNoFirewall = (RadioPreference) findPreference("opt_no_firewall");
        mNoFirewall.setOnSelectedListener(this);
        // Only this option gets a click listener; onPreferenceClick selects it, and since
        // setSelected ignores a value that is already set, onSelected still runs at most once per
        // change.
        mNoFirewall.setOnPreferenceClickListener(this);

        mRejectList = (RadioPreference) findPreference("opt_reject_list");
        mRejectList.setOnSelectedListener(this);

        mRejectStranger = (RadioPreference) findPreference("opt_reject_stranger");
        mRejectStranger.setOnSelectedListener(this);

        mRejectAll = (RadioPreference) findPreference("opt_reject_all");
        mRejectAll.setOnSelectedListener(this);

        mAcceptStarred = (RadioPreference) findPreference("opt_accept_starred");
        mAcceptStarred.setOnSelectedListener(this);

        mAcceptList = (RadioPreference) findPreference("opt_accept_list");
        mAcceptList.setOnSelectedListener(this);

        mShowNotification = (CheckBoxPreference) findPreference("show_notification");
        mShowNotification.setOnPreferenceChangeListener(this);

        mAntiStranger = (CheckBoxPreference) findPreference("anti_stranger_call");
        mAntiStranger.setOnPreferenceChangeListener(this);

        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        mSecurityHelper = new ChooseLockSettingsHelper(this);
        if (mSecurityHelper.utils().isPasswordForFirewallEnabled()) {
            // Request code 101 ties the confirmation result to onActivityResult; when no screen is
            // launched, the settings stay open without any check.
            if (!mSecurityHelper.launchConfirmationActivity(101, null, null)) {
                // no confirmation screen was launched, keep going
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a failed confirmation for request 101 closes the settings; any other request code,
        // or RESULT_OK, leaves the activity open.
        if (requestCode != 101 ||
                resultCode == Activity.RESULT_OK) {
            // pass..
        } else { // password not confirmed.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Persists the current radio choice so onResume and the static updateNotification see it;
        // commit writes synchronously before the activity pauses.
        mPref.edit().putInt("firewall_option", getCurrentOption()).commit();
    }

    private int getCurrentOption() {
        // Returns the index of the first selected radio in order 0 to 5, or 0 when none is
        // selected, so an empty selection reads as no firewall.
        return mNoFirewall.getSelected() ? 0 : mRejectList
                .getSelected() ? 1 : mRejectStranger.getSelected() ? 2
                : mRejectAll.getSelected() ? 3 : mAcceptStarred
                        .getSelected() ? 4 : mAcceptList
                        .getSelected() ? 5 : 0;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A missing setting defaults to 1, so the box shows checked until the setting has been
        // written as 0.
        mAntiStranger.setChecked(Settings.System.getInt(getContentResolver(),
                "anti_stranger_call", 1) != 0);

        // setSelected(true) fires onSelected for a radio that was not yet selected, which rewrites
        // the system settings and notification for the stored option; any value outside 0 to 5
        // falls back to no firewall.
        int option = mPref.getInt("firewall_option", 0);
        if (option == 0)
            mNoFirewall.setSelected(true);
        else if (option == 1)
            mRejectList.setSelected(true);
        else if (option == 2)
            mRejectStranger.setSelected(true);
        else if (option == 3)
            mRejectAll.setSelected(true);
        else if (option == 4)
            mAcceptStarred.setSelected(true);
        else if (option == 5)
            mAcceptList.setSelected(true);
        else
            mNoFirewall.setSelected(true);

    }

    @Override
    public void onSelected(Preference preference) {
        // The calling radio was already marked selected by setSelected before this runs, so
        // setRadioStatus only has to clear the others.
        if (preference == mNoFirewall) {
            setRadioStatus(mNoFirewall);
            // No firewall zeroes all three switches and passes false, so updateNotification
            // cancels the notification.
            Settings.System.putInt(getContentResolver(), "blacklist_enabled", 0);
            Settings.System.putInt(getContentResolver(), "whitelist_enabled", 0);
            Settings.System.putInt(getContentResolver(), "incoming_call_limit_setting", 0);
            mNoFirewall.savePreference();

            updateNotification(getCurrentOption(), this, false);
        }

        else if (preference == mRejectList) {
            // Only the list switches are set here; incoming_call_limit_setting is left to
            // savePreference, which for this key copies a per-option stored value.
            setRadioStatus(mRejectList);
            Settings.System.putInt(getContentResolver(), "blacklist_enabled", 1);
            Settings.System.putInt(getContentResolver(), "whitelist_enabled", 0);
            mRejectList.savePreference();
        }

        else if (preference == mRejectStranger) {
            setRadioStatus(mRejectStranger);
            Settings.System.putInt(getContentResolver(), "blacklist_enabled", 0);
            Settings.System.putInt(getContentResolver(), "whitelist_enabled", 0);
            // Values written to incoming_call_limit_setting: 1 for this option, 3 for reject all,
            // 2 for accept starred, and 0 for no firewall and accept list.
            Settings.System.putInt(getContentResolver(), "incoming_call_limit_setting", 1);
            mRejectStranger.savePreference();
        }

        else if (preference == mRejectAll) {
            setRadioStatus(mRejectAll);
            Settings.System.putInt(getContentResolver(), "blacklist_enabled", 0);
            Settings.System.putInt(getContentResolver(), "whitelist_enabled", 0);
            Settings.System.putInt(getContentResolver(), "incoming_call_limit_setting", 3);
            mRejectAll.savePreference();
        }

        else if (preference == mAcceptStarred) {
            setRadioStatus(mAcceptStarred);
            Settings.System.putInt(getContentResolver(), "blacklist_enabled", 0);
            Settings.System.putInt(getContentResolver(), "whitelist_enabled", 0);
            Settings.System.putInt(getContentResolver(), "incoming_call_limit_setting", 2);
            mAcceptStarred.savePreference();
        }

        else if (preference == mAcceptList) {
            setRadioStatus(mAcceptList);
            Settings.System.putInt(getContentResolver(), "blacklist_enabled", 0);
            Settings.System.putInt(getContentResolver(), "whitelist_enabled", 1);
            Settings.System.putInt(getContentResolver(), "incoming_call_limit_setting", 0);
            mAcceptList.savePreference();
        }

        // For option 0 this call also cancels, because updateNotification cancels whenever the
        // option is 0, whatever the flag.
        if (mShowNotification.isChecked()) {
            updateNotification(getCurrentOption(), this, true);
        }

        // Stored here as well as in onPause, so the static updateNotification reads the new option
        // right away.
        mPref.edit().putInt("firewall_option", getCurrentOption()).commit();
    }

    /**
     * Deselects every radio except the given one; setSelected(false) never fires the listener, so
     * this cannot recurse into onSelected.
     */
    private void setRadioStatus(Preference preference) {
        if (mNoFirewall != preference)
            mNoFirewall.setSelected(false);
        if (mRejectList != preference)
            mRejectList.setSelected(false);
        if (mRejectStranger != preference)
            mRejectStranger.setSelected(false);
        if (mRejectAll != preference)
            mRejectAll.setSelected(false);
        if (mAcceptStarred != preference)
            mAcceptStarred.setSelected(false);
        if (mAcceptList != preference)
            mAcceptList.setSelected(false);
    }

    /**
     * Casts without a check, which holds because only mNoFirewall registers this listener.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        ((RadioPreference) preference).setSelected(true);

        return true; // processed already.
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue is the value about to be stored, so the notification uses it rather than
        // isChecked, which still holds the old state during this callback.
        if (mShowNotification == preference) {
            updateNotification(getCurrentOption(), this, ((Boolean) newValue).booleanValue());
        }

        else if (mAntiStranger == preference) {
            Settings.System.putInt(getContentResolver(), "anti_stranger_call",
                    ((Boolean) newValue).booleanValue() ? 1 : 0);
        }

        // Returning true lets each checkbox persist its new value.
        return true;
    }

    /**
     * Needs only a Context, so it can run outside this activity; missing values default to option
     * 0 and a shown notification.
     */
    public static void updateNotification(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int currentOption = preferences.getInt("firewall_option", 0);
        boolean showNotification = preferences.getBoolean("show_notification", true);

        updateNotification(currentOption, context, showNotification);
    }

    /**
     * Cancels notification 798 when notifications are off or the option is 0; otherwise builds an
     * ongoing notification whose text names the option and counts unread firewall log entries for
     * calls and for SMS.
     */
    private static void updateNotification(int option, Context context, boolean showNotification) {
        final NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (!showNotification) {
            nm.cancel(798);
        }

        else if (option == 0)
            nm.cancel(798);

        else {
            Notification notification = new Notification();
            notification.tickerText = context.getString(R.string.on);
            // FLAG_ONGOING_EVENT keeps the notification in place when the user clears all
            // notifications.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.icon = 17302856;

            // The count(*) projection yields a single row with the total in column 0; a null
            // cursor or empty result leaves the count at 0.
            int callsCount = 0;
            final ContentResolver cr = context.getContentResolver();
            // Unread entries (read=0) of the call type are counted as calls.
            Cursor c = cr.query(Telephony.FirewallLog.CONTENT_URI, new String[] { "count(*)" },
                    "type=? AND read=?", new String[] { String.valueOf(FirewallLog.TYPE_CALL),
                    "0" }, null);

            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        callsCount = c.getInt(0);
                    }
                } finally {
                    c.close();
                }
            }

            int smsCount = 0;
            // Both SMS types together count as SMS. A null cursor or an empty result leaves the
            // count at 0.
            c = cr.query(Telephony.FirewallLog.CONTENT_URI, new String[] { "count(*)" },
                    "(type=? OR type=?) AND read=?", new String[] {
                            String.valueOf(FirewallLog.TYPE_SMS_HIDE),
                            String.valueOf(FirewallLog.TYPE_SMS_REFUSE), "0" },
                    null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        smsCount = c.getInt(0);
                    }
                } finally {
                    c.close();
                }
            }

            // The text comes from R.string.current_option with the option title, call count and
            // SMS count in that order; tapping the notification opens this activity.
            notification.setLatestEventInfo(context,
                    context.getString(R.string.on),
                    context.getString(R.string.current_option,
                            convertIdToTitle(option, context),
                            callsCount,
                            smsCount),
                    PendingIntent.getActivity(context, 0, new Intent(context,
                            FirewallSettings.class), 0));

            // The icon switches to a second resource when there is any unread call or SMS entry,
            // for example 0 calls and 2 SMS still switch it.
            if (callsCount > 0 || smsCount > 0) {
                notification.icon = 17302857;
            }
            nm.notify(798, notification); // or update
        }
    }

    /**
     * Maps an option index 0 to 5 to its title string; any other value yields an empty string.
     */
    private static String convertIdToTitle(int option_id, Context c) {
        return option_id == 0 ? c.getString(R.string.opt_no_firewall)
                : option_id == 1 ? c
                        .getString(R.string.opt_reject_list) : option_id == 2 ? c
                        .getString(R.string.opt_reject_stranger)
                        : option_id == 3 ? c
                                .getString(R.string.opt_reject_all)
                                : option_id == 4 ? c
                                        .getString(R.string.opt_accept_starred)
                                        : option_id == 5 ? c
                                                .getString(R.string.opt_accept_list) : "";
    }

}
