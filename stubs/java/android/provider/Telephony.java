/*
 * Stand-in for the phone maker's additions to android.provider.Telephony: the firewall log and the
 * whitelist. At run time the platform's own Telephony class is used and only these nested classes
 * load from here.
 */
package android.provider;

import android.net.Uri;

public final class Telephony {

    public static final class FirewallLog {
        public static final Uri CONTENT_URI = Uri.parse("content://telephony/firewall_log");
    }

    public static final class Whitelist {
        public static final Uri CONTENT_URI = Uri.parse("content://telephony/whitelist");
    }
}
