/*
 * Checks the firewall settings screen by clicking its preferences and then reading back the shared
 * preferences, the Settings.System values the screen mirrors, and the notification under id 798.
 * Choosing a radio option writes firewall_option and the system switches. It also copies that
 * option's saved actions, kept under keys such as firewall_call_act followed by the option key,
 * into the system values. The arrow on an option opens BlacklistSetting or WhitelistSetting for
 * that option without selecting it. On a secured device the screen stays open only after a
 * confirming activity result.
 */
package com.android.monitor.firewall;

import static com.android.monitor.Screens.click;
import static com.android.monitor.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class FirewallSettingsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();
    private final SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(mContext);

    @Before
    public void boot() {
        Phone.boot();
    }

    /**
     * A missing setting reads as -1, which tells unset apart from 0.
     */
    private int system(String name) {
        return Settings.System.getInt(mResolver, name, -1);
    }

    /**
     * One call (type 1) or SMS (type 2) entry with the given read flag; only unread entries count
     * in the notice.
     */
    private void log(int type, int read) {
        ContentValues values = new ContentValues();
        values.put("number", "5550100");
        values.put("date", System.currentTimeMillis());
        values.put("type", type);
        values.put("reason", 1);
        values.put("read", read);
        mResolver.insert(Telephony.FirewallLog.CONTENT_URI, values);
    }

    /**
     * Null when nothing is posted under id 798.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(798);
    }

    @Test
    public void optionsSetSystemSettingsOneAtATimeAndAreRestored() {
        // An action saved earlier for opt_reject_list is copied to firewall_call_act once that
        // option is chosen.
        mPref.edit().putInt("firewall_call_actopt_reject_list", 2).commit();
        FirewallSettings settings = Robolectric.setupActivity(FirewallSettings.class);
        click(settings, "opt_reject_list");
        assertEquals(1, mPref.getInt("firewall_option", -1));
        assertEquals(1, system("blacklist_enabled"));
        assertEquals(0, system("whitelist_enabled"));
        assertEquals(2, system("firewall_call_act"));

        // Switching options clears blacklist_enabled and deselects the old radio. It also resets
        // firewall_call_act to 0, because opt_reject_all has no saved action.
        click(settings, "opt_reject_all");
        assertEquals(3, system("incoming_call_limit_setting"));
        assertEquals(0, system("blacklist_enabled"));
        assertFalse(((RadioPreference) settings.findPreference("opt_reject_list")).getSelected());
        assertEquals(0, system("firewall_call_act"));
        click(settings, "opt_accept_starred");
        assertEquals(2, system("incoming_call_limit_setting"));
        click(settings, "opt_accept_list");
        assertEquals(1, system("whitelist_enabled"));

        // A fresh screen restores the choice from preferences.
        settings = Robolectric.setupActivity(FirewallSettings.class);
        assertTrue(((RadioPreference) settings.findPreference("opt_accept_list")).getSelected());
        assertFalse(((RadioPreference) settings.findPreference("opt_no_firewall")).getSelected());

        // anti_stranger_call starts checked, and unchecking it writes 0 to the system value.
        assertTrue(((CheckBoxPreference) settings.findPreference("anti_stranger_call")).isChecked());
        click(settings, "anti_stranger_call");
        assertEquals(0, system("anti_stranger_call"));
    }

    @Test
    public void ongoingNotificationCountsUnreadBlockedCallsAndSms() {
        // Two unread calls, one read call and one unread SMS, so the notice counts 2 calls and 1
        // SMS.
        log(1, 0);
        log(1, 0);
        log(1, 1);
        log(2, 0);
        FirewallSettings settings = Robolectric.setupActivity(FirewallSettings.class);
        assertNull(notification());
        click(settings, "opt_reject_stranger");
        Notification notification = notification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(17302857, notification.icon);
        assertEquals("Reject strangers: 2 blocked calls, 1 blocked SMS",
                shadowOf(notification).getContentText().toString());

        // Turning show_notification off cancels the notice, and updateNotification keeps it off
        // until the preference is true again.
        click(settings, "show_notification");
        assertNull(notification());
        FirewallSettings.updateNotification(mContext);
        assertNull(notification());
        mPref.edit().putBoolean("show_notification", true).commit();
        FirewallSettings.updateNotification(mContext);
        assertEquals("Reject strangers: 2 blocked calls, 1 blocked SMS",
                shadowOf(notification()).getContentText().toString());

        click(settings, "opt_no_firewall");
        assertNull(notification());
    }

    @Test
    public void securedPhoneAsksForConfirmationAndDeclineCloses() {
        // Each pass builds a new screen, which asks for confirmation under request code 101;
        // RESULT_OK keeps it open, and the cancelled result finishes it.
        shadowOf((KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE))
                .setIsDeviceSecure(true);
        for (int result : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
            ActivityController<FirewallSettings> controller =
                    Robolectric.buildActivity(FirewallSettings.class).setup();
            ShadowActivity shadow = shadowOf(controller.get());
            ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
            assertEquals(101, request.requestCode);
            shadow.receiveResult(request.intent, result, null);
            assertEquals(result != Activity.RESULT_OK, controller.get().isFinishing());
        }
    }

    /**
     * Clicks the option's widget frame, which opens its action screen without selecting the
     * option; it returns the screen so that next can pick up the started activity.
     */
    private static Activity arrow(FirewallSettings settings, String key) {
        RadioPreference option = (RadioPreference) settings.findPreference(key);
        option.getView(null, settings.getListView()).findViewById(android.R.id.widget_frame)
                .performClick();
        assertFalse(option.getSelected());
        return settings;
    }

    @Test
    public void blacklistActionsAreStoredPerOptionAndMirroredForTheCurrentOne() {
        FirewallSettings settings = Robolectric.setupActivity(FirewallSettings.class);
        // opt_reject_stranger opens BlacklistSetting with id 2, and call_action_1 starts checked.
        BlacklistSetting black = next(arrow(settings, "opt_reject_stranger"), BlacklistSetting.class);
        assertEquals(2, black.getIntent().getIntExtra("id", -1));
        assertTrue(((CheckBoxPreference) black.findPreference("call_action_1")).isChecked());

        // call_action_2 saves 1 for this option only; firewall_call_act stays 0 because the option
        // is not current. The actions are exclusive, and clicking the checked one again leaves it
        // checked.
        click(black, "call_action_2");
        assertEquals(1, mPref.getInt("firewall_call_actopt_reject_stranger", -1));
        assertEquals(0, system("firewall_call_act"));
        assertFalse(((CheckBoxPreference) black.findPreference("call_action_1")).isChecked());
        click(black, "call_action_2");
        assertTrue(((CheckBoxPreference) black.findPreference("call_action_2")).isChecked());

        // Once the option is current, ms_action_3 saves 2 and also mirrors it to firewall_sms_act;
        // show_in_calllog likewise writes both the preference and the system value.
        click(settings, "opt_reject_stranger");
        click(black, "ms_action_3");
        assertEquals(2, mPref.getInt("firewall_sms_actopt_reject_stranger", -1));
        assertEquals(2, system("firewall_sms_act"));
        click(black, "show_in_calllog");
        assertEquals(1, system("firewall_hide_calllog"));
        assertEquals(1, mPref.getInt("firewall_hide_calllogopt_reject_stranger", -1));
    }

    @Test
    public void whitelistSettingShowsMembersOnlyForTheAcceptList() {
        FirewallSettings settings = Robolectric.setupActivity(FirewallSettings.class);
        // The opt_accept_starred screen has no member list but saves actions the same way
        // (call_action_3 saves 2).
        WhitelistSetting starred = next(arrow(settings, "opt_accept_starred"), WhitelistSetting.class);
        assertNull(starred.findPreference("white_list_members"));
        click(starred, "call_action_3");
        assertEquals(2, mPref.getInt("firewall_call_actopt_accept_starred", -1));

        // Only opt_accept_list gets white_list_members, which opens WhitelistMember.
        WhitelistSetting list = next(arrow(settings, "opt_accept_list"), WhitelistSetting.class);
        assertEquals("opt_accept_list", list.getIntent().getStringExtra("key"));
        click(list, "white_list_members");
        next(list, WhitelistMember.class);
    }
}
