/*
 * Fills the simulated phone with four apps and some traffic, then drives NetworkMonitor through
 * its list, menu, firewall switch, access icons and row taps. The firewall test checks the
 * iptables calls that were made by reading the file named by IPTABLES_LOG, and it reopens the
 * screen to check that the rules were kept. The detail test fakes package sizes and running
 * processes through the Robolectric shadows.
 */
package com.android.monitor;

import static com.android.monitor.Screens.await;
import static com.android.monitor.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageStats;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SlidingButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phone.Phone;
import phone.TrafficService;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    /**
     * 1 << 20 = 1048576 bytes, which is the MB used by all the expected texts.
     */
    private static final long MB = 1 << 20;
    private TrafficService mService;
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final long mNow = System.currentTimeMillis();

    @Before
    public void boot() {
        // Zeta is the only app installed with the flag true, and it is the one that "Hide system
        // apps" removes. Idle records no traffic and never appears in the list.
        mService = Phone.boot();
        Phone.installApp("com.example.browser", "Browser", 10001, false);
        Phone.installApp("com.example.mail", "Mail", 10002, false);
        Phone.installApp("com.android.zeta", "Zeta", 10003, true);
        Phone.installApp("com.example.idle", "Idle", 10004, false);
        // The boolean chooses mobile (true) or Wi-Fi traffic. Browser has 1 MB mobile upload, Mail
        // has 2 MB up and 3 MB down on Wi-Fi, and Zeta has 3 MB mobile download.
        mService.recordTraffic(10001, true, MB, 0, mNow);
        mService.recordTraffic(10002, false, 2 * MB, 3 * MB, mNow);
        mService.recordTraffic(10003, true, 0, 3 * MB, mNow);
    }

    private static List<String> labels(NetworkMonitor monitor) {
        ListAdapter adapter = ((ListView) monitor.findViewById(android.R.id.list)).getAdapter();
        // Position 0 is the header row and has no item, so app rows start at position 1.
        assertNull(adapter.getItem(0));
        List<String> labels = new ArrayList<String>();
        for (int i = 1; i < adapter.getCount(); i++)
            labels.add(((NetworkMonitor.UidInfo) adapter.getItem(i)).getLabel());
        return labels;
    }

    private static Menu menu(NetworkMonitor monitor) {
        Menu menu = new RoboMenu(monitor);
        monitor.onCreateOptionsMenu(menu);
        monitor.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static View row(NetworkMonitor monitor, int position) {
        ListView list = monitor.findViewById(android.R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsAppsWithTrafficSortsFiltersAndRefreshes() {
        NetworkMonitor monitor = Robolectric.setupActivity(NetworkMonitor.class);
        // By default, rows are sorted by total traffic, highest first: Mail 5 MB, Zeta 3 MB,
        // Browser 1 MB.
        assertEquals(Arrays.asList("Mail", "Zeta", "Browser"), labels(monitor));
        assertEquals("Check the networks each app may use",
                ((TextView) row(monitor, 0)).getText().toString());
        assertEquals("Upload: " + Traffic.formatBytes(monitor, 2 * MB),
                ((TextView) row(monitor, 1).findViewById(android.R.id.text1)).getText().toString());

        Menu menu = menu(monitor);
        assertEquals("Sort by name", menu.getItem(1).getTitle().toString());
        monitor.onOptionsItemSelected(menu.getItem(1));
        // After sorting by name, the sort item offers the other order.
        assertEquals(Arrays.asList("Browser", "Mail", "Zeta"), labels(monitor));
        assertEquals("Sort by traffic", menu(monitor).getItem(1).getTitle().toString());

        assertEquals("Hide system apps", menu.getItem(2).getTitle().toString());
        monitor.onOptionsItemSelected(menu.getItem(2));
        // Hiding system apps removes Zeta. The new screen still hides it but is back to sorting by
        // traffic, so the hide choice is stored and the sort is not.
        assertEquals(Arrays.asList("Browser", "Mail"), labels(monitor));
        monitor = Robolectric.setupActivity(NetworkMonitor.class);
        assertEquals(Arrays.asList("Mail", "Browser"), labels(monitor));
        assertEquals("Show system apps", menu(monitor).getItem(2).getTitle().toString());

        assertTrue(menu(monitor).getItem(0).isEnabled());
        // Browser gains 9 MB of Wi-Fi download, which makes its total 10 MB. After a refresh it
        // moves ahead of Mail's 5 MB.
        mService.recordTraffic(10001, false, 0, 9 * MB, mNow);
        monitor.onOptionsItemSelected(menu(monitor).getItem(0));
        assertEquals(Arrays.asList("Browser", "Mail"), labels(monitor));
        assertEquals("Download: " + Traffic.formatBytes(monitor, 9 * MB),
                ((TextView) row(monitor, 1).findViewById(android.R.id.text2)).getText().toString());
        // With traffic monitoring off, the refresh item is disabled.
        Settings.Secure.putInt(mContext.getContentResolver(), "enable_monitor_traffic", 0);
        assertFalse(menu(monitor).getItem(0).isEnabled());
    }

    @Test
    public void listStaysOpenWithoutTheTrafficService() {
        Screens.killTrafficService();
        NetworkMonitor monitor = Robolectric.setupActivity(NetworkMonitor.class);
        // Without the service the list is empty, and a refresh must not crash.
        assertEquals(Arrays.asList(), labels(monitor));
        monitor.onOptionsItemSelected(menu(monitor).getItem(0));
        assertEquals(Arrays.asList(), labels(monitor));
    }

    /**
     * Turns each REJECT line of the log into "uid interface", for example "10001 rmnet+". A log
     * file that is missing gives an empty list.
     */
    private static List<String> rejectLines(File log) {
        List<String> rejects = new ArrayList<String>();
        try {
            for (String line : Files.readAllLines(log.toPath())) {
                if (line.endsWith("-j REJECT"))
                    rejects.add(line.replaceAll("^-A monitor -o (\\S+) -m owner --uid-owner (\\d+).*",
                            "$2 $1"));
            }
        } catch (java.io.IOException e) {
            return rejects;
        }
        return rejects;
    }

    @Test
    public void firewallBlocksAppsThroughIptablesAndKeepsTheirRules() throws Exception {
        // Each line of this file is the argument list of one iptables call, as the "-F monitor"
        // check below expects.
        File log = new File(System.getenv("IPTABLES_LOG"));
        ActivityController<NetworkMonitor> controller =
                Robolectric.buildActivity(NetworkMonitor.class).setup();
        NetworkMonitor monitor = controller.get();
        ImageView mobile = monitor.findViewById(R.id.mobile_access);
        ImageView wifi = monitor.findViewById(R.id.wifi_access);
        // While the firewall is off, the access icons and the row checkboxes are disabled.
        assertFalse(mobile.isEnabled());
        assertFalse(row(monitor, 1).findViewById(R.id.enableMobile).isEnabled());

        ((SlidingButton) monitor.findViewById(R.id.firewall)).performClick();
        assertTrue(Firewall.isEnabled(monitor));
        assertTrue(mobile.isEnabled());
        assertTrue(row(monitor, 1).findViewById(R.id.enableWifi).isEnabled());
        // The mobile mode starts at 1. The first tap on the icon gives 2 and checks every row, and
        // the second tap gives 0 and unchecks every row.
        mobile.performClick();
        assertEquals(2, Firewall.getMobileAccessMode(monitor));
        assertEquals(R.drawable.mobile_on, shadowOf(mobile.getDrawable()).getCreatedFromResId());
        for (int i = 1; i <= 3; i++)
            assertTrue(((CheckBox) row(monitor, i).findViewById(R.id.enableMobile)).isChecked());
        mobile.performClick();
        assertEquals(0, Firewall.getMobileAccessMode(monitor));
        for (int i = 1; i <= 3; i++)
            assertFalse(((CheckBox) row(monitor, i).findViewById(R.id.enableMobile)).isChecked());

        // The Wi-Fi tap turns mode 1 into 2. Unchecking one row then drops the mode back to 1, and
        // row 3 is Browser, uid 10001.
        wifi.performClick();
        ((CheckBox) row(monitor, 3).findViewById(R.id.enableWifi)).performClick();
        assertEquals(1, Firewall.getWifiAccessMode(monitor));
        assertEquals(R.drawable.wifi, shadowOf(wifi.getDrawable()).getCreatedFromResId());

        // The log is deleted, then pausing and resuming applies the rules again. That gives three
        // uids × three mobile interfaces plus Browser × three Wi-Fi interfaces, which is 12
        // REJECTs.
        log.delete();
        controller.pause();
        controller.resume();
        List<String> rejects = rejectLines(log);
        assertEquals(12, rejects.size());
        for (String uid : new String[] { "10001", "10002", "10003" })
            for (String itf : new String[] { "rmnet+", "ppp+", "pdp+" })
                assertTrue(rejects.contains(uid + " " + itf));
        for (String itf : new String[] { "wlan+", "tiwlan+", "eth+" })
            assertTrue(rejects.contains("10001 " + itf));
        assertFalse(((CheckBox) row(monitor, 1).findViewById(R.id.enableMobile)).isChecked());

        ((SlidingButton) monitor.findViewById(R.id.firewall)).performClick();
        log.delete();
        controller.pause();
        await(() -> log.exists());
        assertEquals(0, rejectLines(log).size());
        assertEquals(Arrays.asList("-F monitor"), Files.readAllLines(log.toPath()));

        // A fresh screen loads the stored rules. Browser (row 3) stays blocked on Wi-Fi, Zeta (row
        // 2) is allowed on Wi-Fi, and Zeta is still blocked on mobile.
        monitor = Robolectric.setupActivity(NetworkMonitor.class);
        assertFalse(((CheckBox) row(monitor, 3).findViewById(R.id.enableWifi)).isChecked());
        assertTrue(((CheckBox) row(monitor, 2).findViewById(R.id.enableWifi)).isChecked());
        assertFalse(((CheckBox) row(monitor, 2).findViewById(R.id.enableMobile)).isChecked());
    }

    @Test
    public void tappingAnAppOpensItsDetails() throws Exception {
        // Mail and mailsync share uid 10002. The size is the sum over both packages: 3 + 2 + 1 MB
        // for mail plus 1 MB for mailsync, which is 7 MB.
        PackageStats stats = new PackageStats("com.example.mail");
        stats.codeSize = 3 * MB;
        stats.dataSize = 2 * MB;
        stats.cacheSize = MB;
        shadowOf(mContext.getPackageManager())
                .addPackage(Phone.installApp("com.example.mail", "Mail", 10002, false), stats);
        stats = new PackageStats("com.example.mailsync");
        stats.codeSize = MB;
        shadowOf(mContext.getPackageManager())
                .addPackage(Phone.installApp("com.example.mailsync", "Sync", 10002, false), stats);
        // A running process that lists Mail's package makes the uid show as running.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pkgList = new String[] { "com.example.mail" };
        shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Arrays.asList(process));

        NetworkMonitor monitor = Robolectric.setupActivity(NetworkMonitor.class);
        ListView list = monitor.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(1);
        UidDetail detail = next(monitor, UidDetail.class);
        assertEquals("Mail", ((TextView) detail.findViewById(R.id.label)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.packages)).getText().toString()
                .matches("com.example.mail(sync)?\ncom.example.mail(sync)?"));
        assertEquals("Running", ((TextView) detail.findViewById(R.id.running)).getText().toString());
        assertEquals("Upload: " + Traffic.formatBytes(monitor, 2 * MB) + ", Download: "
                + Traffic.formatBytes(monitor, 3 * MB),
                ((TextView) detail.findViewById(R.id.traffic)).getText().toString());
        TextView size = detail.findViewById(R.id.size);
        await(() -> size.length() > 0);
        assertEquals("Size: " + Traffic.formatBytes(monitor, 7 * MB), size.getText().toString());

        // Removing Browser's stats through reflection makes its size unknown. Browser is at
        // position 3 in the traffic order.
        java.lang.reflect.Field sizes = org.robolectric.shadows.ShadowPackageManager.class
                .getDeclaredField("packageStatsMap");
        sizes.setAccessible(true);
        ((java.util.Map<?, ?>) sizes.get(null)).remove("com.example.browser");
        shadowOf(list).performItemClick(3);
        detail = next(monitor, UidDetail.class);
        assertEquals("Not running",
                ((TextView) detail.findViewById(R.id.running)).getText().toString());
        TextView unknown = detail.findViewById(R.id.size);
        await(() -> unknown.length() > 0);
        assertEquals("Size: unknown", unknown.getText().toString());
    }
}
