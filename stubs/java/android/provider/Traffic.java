/*
 * Stand-in for the phone maker's platform provider contract android.provider.Traffic: where the
 * per-app SMS summary (uid, amount, type, date) is read.
 */
package android.provider;

import android.net.Uri;

public final class Traffic {

    public static final class Sms {
        public static final Uri SUMMARY_URI = Uri.parse("content://traffic/sms_summary");
    }
}
