/*
 * Boots the simulated phone, opens MainActivity and checks that its tab host starts on the traffic
 * tab. It then checks that the tabs come in the order traffic, monitor, settings, that each tab's
 * content intent names the expected activity, and that each activity can be created from that
 * intent.
 */
package com.android.monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void threeTabsInOrderTrafficFirstEachOpeningItsActivity() {
        Phone.boot();
        TabHost host = Robolectric.setupActivity(MainActivity.class).getTabHost();
        assertEquals("traffic_data", host.getCurrentTabTag());
        String[] tags = { "traffic_data", "network_monitor", "monitor_settings" };
        Class<?>[] screens = { Traffic.class, NetworkMonitor.class, MonitorSettings.class };
        for (int i = 0; i < 3; i++) {
            host.setCurrentTab(i);
            assertEquals(tags[i], host.getCurrentTabTag());
            // The tab's content intent is read through the TabHost and TabSpec shadows.
            Intent intent = shadowOf(shadowOf(host).getSpecByTag(tags[i])).getContentAsIntent();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // setup runs create, start and resume, so a crash in any tab's screen fails this test.
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), intent)
                    .setup();
        }
    }
}
