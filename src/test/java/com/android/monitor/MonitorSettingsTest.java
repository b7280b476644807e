/*
 * Drives MonitorSettings against the simulated traffic service. The first test types corrections
 * and checks how they reach the service, then checks that clearing asks for confirmation. The
 * second test checks that the threshold box follows the mobile monitoring setting and that each
 * switch writes its Settings.Secure value. Both tests go through the Screens helpers, which idle
 * the main looper after each action.
 */
package com.android.monitor;

import static com.android.monitor.Screens.click;
import static com.android.monitor.Screens.enter;
import static com.android.monitor.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;
import phone.TrafficService;

@RunWith(RobolectricTestRunner.class)
public class MonitorSettingsTest {
    private TrafficService mService;
    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void boot() {
        mService = Phone.boot();
    }

    /**
     * This sums the upload and download at index 1 of the mobile arrays, which is the figure the
     * correction sets.
     */
    private long mobileUsed() {
        return mService.getTrafficData().getMobileTxBytes()[1]
                + mService.getTrafficData().getMobileRxBytes()[1];
    }

    @Test
    public void correctionsGoToTheServiceAndClearAsksFirst() {
        MonitorSettings settings = Robolectric.setupActivity(MonitorSettings.class);
        enter(settings, "mobile_traffic_used", "1.5");
        // 1.5 MB is 1.5 × 1048576 = 1572864 bytes.
        assertEquals(1572864, mobileUsed());
        assertEquals("Mobile data used set to 1.5 MB", ShadowToast.getTextOfLatestToast());

        enter(settings, "sms_traffic_used", "12");
        assertEquals(12, mService.getTrafficData().getSMS().getOutboxSMS());
        assertEquals("SMS sent set to 12", ShadowToast.getTextOfLatestToast());

        // Empty input changes nothing: the count stays at 12, and the preference keeps its old
        // text.
        enter(settings, "sms_traffic_used", "");
        assertEquals(12, mService.getTrafficData().getSMS().getOutboxSMS());
        assertEquals("12", ((EditTextPreference) settings.findPreference("sms_traffic_used"))
                .getText());
        // A lone "." is not a number, so the byte count stays at 1572864.
        enter(settings, "mobile_traffic_used", ".");
        assertEquals(1572864, mobileUsed());

        // The first dialog is cancelled with the negative button and must leave the count alone.
        // The second is confirmed, which zeroes both the mobile bytes and the SMS count.
        click(settings, "clear_traffic");
        press(DialogInterface.BUTTON_NEGATIVE, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1572864, mobileUsed());
        click(settings, "clear_traffic");
        press(DialogInterface.BUTTON_POSITIVE, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, mobileUsed());
        assertEquals(0, mService.getTrafficData().getSMS().getOutboxSMS());
    }

    @Test
    public void thresholdBoxFollowsMonitoringAndSwitchesAreStored() {
        MonitorSettings settings = Robolectric.setupActivity(MonitorSettings.class);
        CheckBoxPreference threshold = (CheckBoxPreference) settings.findPreference("notify_threshold");
        // Mobile monitoring is off by default, so the threshold box is unchecked and disabled.
        assertFalse(threshold.isChecked());
        assertFalse(threshold.isEnabled());

        Settings.Secure.putInt(mResolver, "monitor_mobile_traffic", 1);
        // The screen is opened again because it reads the monitoring setting when it is created.
        // With monitoring on, it shows the box checked and also stores notify_threshold_exceed as
        // 1.
        settings = Robolectric.setupActivity(MonitorSettings.class);
        threshold = (CheckBoxPreference) settings.findPreference("notify_threshold");
        assertTrue(threshold.isChecked());
        assertTrue(threshold.isEnabled());
        assertEquals(1, Settings.Secure.getInt(mResolver, "notify_threshold_exceed", 0));

        // Each click toggles one Settings.Secure int. Each read's default is the opposite of the
        // expected value, so a key that was never written fails the check.
        click(settings, "display_notification");
        assertEquals(1, Settings.Secure.getInt(mResolver, "display_traffic_notification", 0));
        click(settings, "turn_off_mobile");
        assertEquals(1, Settings.Secure.getInt(mResolver, "auto_turn_off_mobile", 0));
        click(settings, "turn_off_mobile");
        assertEquals(0, Settings.Secure.getInt(mResolver, "auto_turn_off_mobile", 1));
        click(settings, "notify_threshold");
        assertEquals(0, Settings.Secure.getInt(mResolver, "notify_threshold_exceed", 1));
    }
}
