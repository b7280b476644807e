/*
 * Keeps the firewall switch, the two access modes and the per-uid block lists in the default
 * shared preferences, and turns those lists into iptables rules. Callers first change the UidInfo
 * flags. applyRules then stores them through saveRules and rebuilds the chain from the stored
 * strings, so the kernel rules always match what was saved. loadRules works the other way and
 * clears the flags on a uid map from the same stored lists. Every external command goes through
 * iptables, which reads all of the command's output and waits for it to exit.
 */
package com.android.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The per-app network firewall: its switch and access modes (0 none, 1 partial, 2 all) in the
 * app's preferences, each uid's mobile and Wi-Fi rule, and an iptables chain of its own, hooked
 * into OUTPUT, that rejects the blocked uids. iptables is run from the PATH. Both modes read
 * partial until the user first taps an access icon.
 */
public class Firewall {
    /**
     * The chain name appears in the create, flush and hook commands and in every REJECT rule. The
     * test's log parser expects "-A monitor".
     */
    private static final String CHAIN = "monitor";
    /**
     * A trailing "+" is the iptables wildcard for any interface name that starts with the prefix.
     * A uid blocked on mobile therefore gets three rules.
     */
    private static final String[] MOBILE_INTERFACES = { "rmnet+", "ppp+", "pdp+" };
    private static final String[] WIFI_INTERFACES = { "wlan+", "tiwlan+", "eth+" };

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isEnabled(Context context) {
        return prefs(context).getBoolean("firewall_enabled", false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        // commit writes the value before returning. Its boolean result is ignored here and in the
        // other setters.
        prefs(context).edit().putBoolean("firewall_enabled", enabled).commit();
    }

    public static int getMobileAccessMode(Context context) {
        return prefs(context).getInt("mobile_access_mode", 1);
    }

    public static void setMobileAccessMode(Context context, int mode) {
        prefs(context).edit().putInt("mobile_access_mode", mode).commit();
    }

    public static int getWifiAccessMode(Context context) {
        return prefs(context).getInt("wifi_access_mode", 1);
    }

    public static void setWifiAccessMode(Context context, int mode) {
        prefs(context).edit().putInt("wifi_access_mode", mode).commit();
    }

    /** Stores the uids whose mobile or Wi-Fi access is blocked, as comma separated lists. */
    public static void saveRules(Context context, SparseArray<NetworkMonitor.UidInfo> uids) {
        // Each list ends with a comma. For example, uids 10001 and 10003 blocked on mobile give
        // "10001,10003,", and blockedUids skips the empty last piece.
        StringBuilder mobile = new StringBuilder();
        StringBuilder wifi = new StringBuilder();
        for (int i = 0; i < uids.size(); i++) {
            NetworkMonitor.UidInfo u = uids.valueAt(i);
            // Only blocked uids are written. A uid that is missing from both lists is allowed on
            // both networks, so unblocking a uid just leaves it out.
            if (!u.mEnableMobile)
                mobile.append(u.mUid).append(',');
            if (!u.mEnableWifi)
                wifi.append(u.mUid).append(',');
        }
        // Both keys go into one edit and one commit.
        prefs(context).edit().putString("blocked_mobile_uids", mobile.toString())
                .putString("blocked_wifi_uids", wifi.toString()).commit();
    }

    /**
     * This method only ever sets flags to false. A flag that is already false stays false even if
     * its uid is no longer listed, and stored uids that are not in the map are skipped.
     */
    public static void loadRules(Context context, SparseArray<NetworkMonitor.UidInfo> uids) {
        for (int uid : blockedUids(context, "blocked_mobile_uids")) {
            NetworkMonitor.UidInfo u = uids.get(uid);
            if (u != null)
                u.mEnableMobile = false;
        }
        for (int uid : blockedUids(context, "blocked_wifi_uids")) {
            NetworkMonitor.UidInfo u = uids.get(uid);
            if (u != null)
                u.mEnableWifi = false;
        }
    }

    private static List<Integer> blockedUids(Context context, String key) {
        List<Integer> list = new ArrayList<Integer>();
        // If the key was never written, the default "" splits into a single empty piece, and the
        // length check drops it, which gives an empty list.
        for (String uid : prefs(context).getString(key, "").split(",")) {
            if (uid.length() > 0)
                list.add(Integer.parseInt(uid));
        }
        return list;
    }

    /** Saves the rules, then rebuilds the chain with a REJECT per blocked uid and interface. */
    public static void applyRules(Context context, SparseArray<NetworkMonitor.UidInfo> uids,
            boolean showErrors) {
        // The lists are stored first because the REJECT loops below read them back from the
        // preferences, not from the map.
        saveRules(context, uids);
        // The chain may exist and be hooked already: those two calls may fail harmlessly.
        iptables(false, "-N", CHAIN);
        // Flushing drops the previous REJECTs, so a uid unblocked since the last apply loses its
        // rules.
        iptables(showErrors, "-F", CHAIN);
        // Deleting the jump before adding it keeps one jump from OUTPUT. Without the delete, every
        // apply would add another hook. The delete fails harmlessly when there is no hook yet.
        iptables(false, "-D", "OUTPUT", "-j", CHAIN);
        iptables(showErrors, "-A", "OUTPUT", "-j", CHAIN);
        // Each blocked uid gets three rules per network. For example, three uids blocked on mobile
        // and one on Wi-Fi give 3×3 + 1×3 = 12 rules.
        for (int uid : blockedUids(context, "blocked_mobile_uids")) {
            reject(showErrors, uid, MOBILE_INTERFACES);
        }
        for (int uid : blockedUids(context, "blocked_wifi_uids")) {
            reject(showErrors, uid, WIFI_INTERFACES);
        }
    }

    /**
     * This only flushes the chain. The chain and the OUTPUT jump stay in place, and since an empty
     * chain returns to OUTPUT, nothing is rejected until the next applyRules.
     */
    public static void purgeIptables(Context context, boolean showErrors) {
        iptables(showErrors, "-F", CHAIN);
    }

    private static void reject(boolean showErrors, int uid, String[] interfaces) {
        for (String itf : interfaces) {
            // The owner match selects packets from sockets owned by the uid, and -o limits the
            // rule to packets leaving through a matching interface.
            iptables(showErrors, "-A", CHAIN, "-o", itf, "-m", "owner", "--uid-owner",
                    String.valueOf(uid), "-j", "REJECT");
        }
    }

    /**
     * showErrors only decides whether a failure is logged. A failed command is never reported to
     * the caller.
     */
    private static void iptables(boolean showErrors, String... args) {
        List<String> command = new ArrayList<String>();
        command.add("iptables");
        command.addAll(Arrays.asList(args));
        try {
            // Standard error is merged into standard output so that a single stream has to be
            // read.
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            // All output is read before waitFor, so a command that writes a lot cannot block on a
            // full pipe and stall the wait.
            p.getInputStream().readAllBytes();
            // Any non-zero exit status counts as a failure.
            if (p.waitFor() != 0 && showErrors)
                Log.e("Monitor", "iptables failed: " + command);
        } catch (Exception e) {
            if (showErrors)
                Log.e("Monitor", "iptables failed: " + command, e);
        }
    }
}
