/*
 * Drives the Traffic overview and its child screens against the simulated traffic service: the
 * call times, the SMS and mobile plan panels, the period label, the monitoring switch, and what
 * happens without the service. It also covers PackageSettings and the per-app SMS list.
 * Settings.Secure values are written before a screen opens, because the screens read them when
 * they are created, and the service is refreshed after recording so the screens see the new
 * figures.
 */
package com.android.monitor;

import static com.android.monitor.Screens.enter;
import static com.android.monitor.Screens.next;
import static com.android.monitor.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.SlidingButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import phone.Phone;
import phone.TrafficService;

@RunWith(RobolectricTestRunner.class)
public class TrafficTest {
    private static final long MB = 1 << 20;
    private TrafficService mService;
    private ContentResolver mResolver;
    private final long mNow = System.currentTimeMillis();

    @Before
    public void boot() {
        mService = Phone.boot();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private Traffic open() {
        return Robolectric.setupActivity(Traffic.class);
    }

    private static String text(View panel, int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    @Test
    public void overviewShowsCallsPanelsAndTableInReverseCounterOrder() {
        // Call times round up to the minute. 90061 s is 1 d 1 h 1 min 1 s, shown as "1 d 1 h 2
        // min", and 3661 s is 1 h 1 min 1 s, shown as "1 h 2 min".
        mService.recordCall(true, 90061, mNow);
        mService.recordCall(false, 3661, mNow);
        mService.recordTraffic(10001, true, 2 * MB, 3 * MB, mNow);
        // The Wi-Fi traffic from 400 days ago counts toward the total and not toward today. Total
        // Wi-Fi is 2 MB, while today shows only the 5 MB of mobile and no Wi-Fi.
        mService.recordTraffic(10001, false, MB, MB, mNow - 400L * 24 * 3600 * 1000);
        mService.refresh();
        Traffic traffic = open();

        View calls = traffic.findViewById(R.id.phone_call_panel);
        assertEquals("1 d 1 h 2 min", text(calls, R.id.outgoing_call_time));
        assertEquals("1 h 2 min", text(calls, R.id.incoming_call_time));
        assertEquals("1 min", Traffic.formatElapsedTime(traffic, 59));

        View sms = traffic.findViewById(R.id.sms_package_panel);
        // With no SMS plan monitored, the panel shows a count line and the settings button and
        // hides the summary.
        assertEquals("0 SMS sent this month", text(sms, R.id.package_info));
        assertEquals(View.VISIBLE, sms.findViewById(R.id.package_settings).getVisibility());
        assertEquals(View.GONE, sms.findViewById(R.id.package_summary).getVisibility());

        View table = traffic.findViewById(R.id.traffic_table);
        // The first row of the table is found through the parent of its counter label, and its
        // label reads "Total".
        TextView first = ((View) table.findViewById(R.id.traffic_counter).getParent())
                .findViewById(R.id.wifi_bytes);
        assertEquals("Total", text(table, R.id.traffic_counter));
        assertEquals(Traffic.formatBytes(traffic, 2 * MB), first.getText().toString());
        // Child 3 of the table is the "Today" row, after the total row that leads the table.
        View today = ((android.view.ViewGroup) table).getChildAt(3);
        assertEquals("Today", text(today, R.id.traffic_counter));
        assertEquals(Traffic.formatBytes(traffic, 5 * MB), text(today, R.id.mobile_bytes));
        assertEquals(Traffic.formatBytes(traffic, 0), text(today, R.id.wifi_bytes));
    }

    @Test
    public void callTimeRoundsUpToTheMinuteBeforeSplitting() {
        Traffic traffic = open();
        // 3599 s rounds up to 60 min, which is "1 h 0 min". 86399 s rounds up to 1440 min, which
        // is "1 d 0 h 0 min". 0 s gives an empty string.
        assertEquals("1 h 0 min", Traffic.formatElapsedTime(traffic, 3599));
        assertEquals("1 d 0 h 0 min", Traffic.formatElapsedTime(traffic, 86399));
        assertEquals("", Traffic.formatElapsedTime(traffic, 0));
    }

    @Test
    public void periodLabelFollowsFirstTrafficDay() {
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_MONTH), month = now.get(Calendar.MONTH) + 1;
        int year = now.get(Calendar.YEAR);
        // When the first traffic day is today, the label is a single date.
        Settings.Secure.putInt(mResolver, "first_traffic_day", day);
        Traffic traffic = open();
        assertEquals(android.text.format.DateFormat.getDateFormat(traffic).format(now.getTime()),
                text(traffic.getWindow().getDecorView(), R.id.duration));

        // When the first day is tomorrow's date, the period began in the previous month, and
        // January wraps back to December of the previous year.
        Settings.Secure.putInt(mResolver, "first_traffic_day", day + 1);
        traffic = open();
        int pmonth = month == 1 ? 12 : month - 1, pyear = month == 1 ? year - 1 : year;
        assertEquals(String.format("%d-%02d-%02d to %d-%02d-%02d", pyear, pmonth, day + 1, year,
                month, day), text(traffic.getWindow().getDecorView(), R.id.duration));

        // On the 1st of the month there is no day 0, so this case is skipped.
        if (day > 1) {
            Settings.Secure.putInt(mResolver, "first_traffic_day", day - 1);
            traffic = open();
            assertEquals(String.format("%d-%02d-%02d to %d-%02d-%02d", year, month, day - 1,
                    year, month, day), text(traffic.getWindow().getDecorView(), R.id.duration));
        }
    }

    @Test
    public void smsPanelCountsAgainstLimitAndWarnsFromThreshold() {
        // 100 SMS sent with 150 remaining puts the limit at 250. The text is not red yet at 100
        // but is red at 200, and at 270 the panel shows 270 − 250 = 20 exceeded.
        Settings.Secure.putInt(mResolver, "monitor_sms_traffic", 1);
        mService.recordSms(100, mNow);
        mService.refresh();
        View sms = open().findViewById(R.id.sms_package_panel);
        assertEquals("Sent: 100 SMS", text(sms, R.id.used));
        assertEquals("Remaining: 150 SMS", text(sms, R.id.remain));
        assertEquals(View.GONE, sms.findViewById(R.id.package_settings).getVisibility());
        assertTrue(((TextView) sms.findViewById(R.id.used)).getCurrentTextColor() != 0xffd53c3c);

        mService.recordSms(100, mNow);
        mService.refresh();
        sms = open().findViewById(R.id.sms_package_panel);
        assertEquals(0xffd53c3c, ((TextView) sms.findViewById(R.id.used)).getCurrentTextColor());
        assertEquals(0xffd53c3c, ((TextView) sms.findViewById(R.id.remain)).getCurrentTextColor());
        assertEquals(R.drawable.warning, shadowOf(sms.findViewById(R.id.traffic_used)
                .getBackground()).getCreatedFromResId());

        mService.recordSms(70, mNow);
        mService.refresh();
        assertEquals("Exceeded: 20 SMS", text(open().findViewById(R.id.sms_package_panel),
                R.id.remain));
    }

    @Test
    public void mobilePanelCountsThisPeriodsMobileBytes() {
        // With a 50 MB limit and a 40 MB threshold, mobile use is 15 + 30 = 45 MB, so 5 MB remain
        // and the used line is red. The 180 MB of Wi-Fi is not counted.
        Settings.Secure.putInt(mResolver, "monitor_mobile_traffic", 1);
        Settings.Secure.putLong(mResolver, "mobile_traffic_limit", 50 * MB);
        Settings.Secure.putLong(mResolver, "mobile_traffic_threshold", 40 * MB);
        mService.recordTraffic(10001, true, 15 * MB, 30 * MB, mNow);
        mService.recordTraffic(10001, false, 90 * MB, 90 * MB, mNow);
        mService.refresh();
        Traffic traffic = open();
        View mobile = traffic.findViewById(R.id.mobile_package_panel);
        assertEquals("Used: " + Traffic.formatBytes(traffic, 45 * MB), text(mobile, R.id.used));
        assertEquals("Remaining: " + Traffic.formatBytes(traffic, 5 * MB),
                text(mobile, R.id.remain));
        assertEquals(0xffd53c3c, ((TextView) mobile.findViewById(R.id.used)).getCurrentTextColor());
    }

    @Test
    public void monitoringSwitchAsksBeforeTurningOff() {
        Traffic traffic = open();
        SlidingButton enable = traffic.findViewById(R.id.enable_monitor);
        View detail = traffic.findViewById(R.id.traffic_detail_panel);

        // Turning the switch off asks first. Both the negative button and cancelling the dialog
        // keep it on, with the setting still 1.
        enable.performClick();
        press(DialogInterface.BUTTON_NEGATIVE, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(enable.isChecked());
        assertEquals(1, Settings.Secure.getInt(mResolver, "enable_monitor_traffic", -1));

        enable.performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Screens.idle();
        assertTrue(enable.isChecked());

        enable.performClick();
        // Confirming turns monitoring off, stores 0 and hides the detail panel.
        press(DialogInterface.BUTTON_POSITIVE, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(enable.isChecked());
        assertEquals(0, Settings.Secure.getInt(mResolver, "enable_monitor_traffic", -1));
        assertEquals(View.GONE, detail.getVisibility());

        // Turning monitoring back on does not ask. The table reloads and shows the 3 MB of Wi-Fi
        // recorded while monitoring was off.
        mService.recordTraffic(10001, false, 0, 3 * MB, mNow);
        enable.performClick();
        assertEquals(1, Settings.Secure.getInt(mResolver, "enable_monitor_traffic", -1));
        assertEquals(View.VISIBLE, detail.getVisibility());
        View today = ((android.view.ViewGroup) traffic.findViewById(R.id.traffic_table))
                .getChildAt(3);
        assertEquals(Traffic.formatBytes(traffic, 3 * MB), text(today, R.id.wifi_bytes));
    }

    @Test
    public void overviewWithoutTheTrafficServiceStaysOpen() {
        // With the service dead, turning monitoring off and on again must not crash, and the
        // detail panel comes back.
        Screens.killTrafficService();
        Traffic traffic = open();
        SlidingButton enable = traffic.findViewById(R.id.enable_monitor);
        enable.performClick();
        press(DialogInterface.BUTTON_POSITIVE, ShadowAlertDialog.getLatestAlertDialog());
        enable.performClick();
        assertEquals(View.VISIBLE, traffic.findViewById(R.id.traffic_detail_panel).getVisibility());
    }

    @Test
    public void packageSettingsStoreThePlan() {
        Traffic traffic = open();
        traffic.findViewById(R.id.sms_package_panel).findViewById(R.id.package_settings)
                .performClick();
        // The settings button on the SMS panel opens PackageSettings.
        PackageSettings settings = next(traffic, PackageSettings.class);

        Screens.click(settings, "monitor_sms_traffic");
        Screens.click(settings, "monitor_mobile_traffic");
        // The SMS limit is stored as an int, and the summary shows it as "300 SMS".
        enter(settings, "sms_traffic_limit", "300");
        assertEquals(300, Settings.Secure.getInt(mResolver, "sms_traffic_limit", 0));
        assertEquals("300 SMS", settings.findPreference("sms_traffic_limit").getSummary());

        // Mobile amounts are typed in MB and stored in bytes: 20 becomes 20 × 1048576.
        enter(settings, "mobile_traffic_limit", "20");
        assertEquals(20 * MB, Settings.Secure.getLong(mResolver, "mobile_traffic_limit", 0));
        assertEquals("20 MB", settings.findPreference("mobile_traffic_limit").getSummary());
        enter(settings, "mobile_traffic_threshold", "2.5");
        // The fraction is dropped, so 2.5 is stored as 2 × 1048576.
        assertEquals(2 * MB, Settings.Secure.getLong(mResolver, "mobile_traffic_threshold", 0));
        // Empty input keeps the stored value. An unreadable first day ("x") leaves the summary at
        // "1".
        enter(settings, "sms_traffic_limit", "");
        assertEquals("300 SMS", settings.findPreference("sms_traffic_limit").getSummary());
        enter(settings, "first_traffic_day", "x");
        assertEquals("1", settings.findPreference("first_traffic_day").getSummary());

        // The second click switches SMS monitoring back off, so the stored value is 0.
        Screens.click(settings, "monitor_sms_traffic");
        assertEquals(0, Settings.Secure.getInt(mResolver, "monitor_sms_traffic", -1));
    }

    @Test
    public void packageSettingsShowTheMobileThresholdThatTrafficWarnsAt() {
        // With mobile monitoring on and no stored limit or threshold, the screen shows 50 MB and
        // 40 MB, the same figures the mobile panel uses.
        Settings.Secure.putInt(mResolver, "monitor_mobile_traffic", 1);
        PackageSettings settings = Robolectric.setupActivity(PackageSettings.class);
        assertEquals("50 MB", settings.findPreference("mobile_traffic_limit").getSummary());
        assertEquals("40 MB", settings.findPreference("mobile_traffic_threshold").getSummary());
    }

    /**
     * Inserts one row into the SMS summary provider for the uid, with the message count, type 1
     * and the send time.
     */
    private void summary(int uid, int amount, long date) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("amount", amount);
        values.put("type", 1);
        values.put("date", date);
        mResolver.insert(android.provider.Traffic.Sms.SUMMARY_URI, values);
    }

    @Test
    public void smsDetailsListThisMonthsSendersNewestFirst() {
        // There are three rows. Chat sent 7 at 00:05 on the 1st of this month, uid 10099 (no app)
        // sent 2 a minute later, and Chat sent 9 a day before the 1st. Only the first two belong
        // to this month.
        Phone.installApp("com.example.chat", "Chat", 10005, false);
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 5);
        summary(10005, 7, first.getTimeInMillis());
        summary(10099, 2, first.getTimeInMillis() + 60000);
        summary(10005, 9, first.getTimeInMillis() - 24L * 3600 * 1000);

        Traffic traffic = open();
        traffic.findViewById(R.id.sms_package_panel).findViewById(R.id.package_info).performClick();
        TrafficSmsDetailsActivity details = next(traffic, TrafficSmsDetailsActivity.class);
        ListView list = details.getListView();
        // Two rows, newest first: the uid with no app is listed as "Deleted application", followed
        // by Chat with its 7 messages and the time of its last message.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Deleted application", text(row, android.R.id.text1));
        row = list.getAdapter().getView(1, null, list);
        assertEquals("Chat", text(row, android.R.id.text1));
        assertEquals("7 messages", text(row, R.id.num_message));
        assertEquals("Last sent " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm")
                .format(first.getTime()), text(row, android.R.id.text2));

        // The row with no app starts nothing. Chat's row opens the app details screen with a
        // package URI.
        shadowOf(list).performItemClick(0);
        assertNull(shadowOf(details).getNextStartedActivity());
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.example.chat", intent.getDataString());
    }
}
