/*
 * The phone stand-in and the app's start. boot() registers the traffic service and the provider
 * with the Robolectric phone; start() boots them, launches MainActivity as the phone's launcher
 * would, opens each tab's activity from the tab's intent (a TabHost under Robolectric only records
 * its tabs), then launches FirewallSettings, writing a PNG of each screen under target/screens/
 * and printing each screen's texts.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.internal.app.ITraffic;
import com.android.monitor.MainActivity;
import com.android.monitor.firewall.FirewallSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    /** Registers the traffic service and the provider; returns the service to record traffic. */
    public static TrafficService boot() {
        TrafficService service = new TrafficService(RuntimeEnvironment.getApplication());
        ShadowServiceManager.addBinderService("traffic", ITraffic.class, service);
        PhoneProvider provider = Robolectric.setupContentProvider(PhoneProvider.class, "telephony");
        ShadowContentResolver.registerProviderInternal("traffic", provider);
        ShadowContentResolver.registerProviderInternal("com.android.contacts", provider);
        return service;
    }

    /** Installs an app of the given uid that holds INTERNET. */
    public static PackageInfo installApp(String packageName, String label, int uid, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = new String[] { android.Manifest.permission.INTERNET };
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TrafficService traffic = boot();
        long now = System.currentTimeMillis();
        installApp("com.example.browser", "Browser", 10001, false);
        installApp("com.example.mail", "Mail", 10002, false);
        traffic.recordTraffic(10001, true, 3 << 20, 12 << 20, now);
        traffic.recordTraffic(10002, false, 1 << 20, 5 << 20, now);
        traffic.recordCall(true, 754, now);
        traffic.recordCall(false, 3725, now);
        traffic.recordSms(42, now);
        traffic.refresh();
        Settings.Secure.putInt(context.getContentResolver(), "monitor_sms_traffic", 1);
        ContentValues log = new ContentValues();
        log.put("number", "5550100");
        log.put("date", now);
        log.put("type", 1);
        log.put("reason", 1);
        context.getContentResolver().insert(Telephony.FirewallLog.CONTENT_URI, log);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(launcher).setClass(context, MainActivity.class)).setup().get();
        show(main);
        TabHost host = main.getTabHost();
        for (String tag : new String[] { "traffic_data", "network_monitor", "monitor_settings" }) {
            Intent intent = shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            show(Robolectric.buildActivity(screen, intent).setup().get());
        }
        show(Robolectric.buildActivity(FirewallSettings.class,
                new Intent(launcher).setClass(context, FirewallSettings.class)).setup().get());
    }

    private static void show(Activity activity) throws Exception {
        // Robolectric runs the main looper's queued work only when idled, unlike a phone's looper,
        // which runs it as it comes, so posted layout and tasks must finish here before the screen
        // is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        String name = activity.getClass().getSimpleName();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name);
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
