/*
 * Stand-in for the phone maker's platform helper android.security.ChooseLockSettingsHelper: asks
 * the platform's KeyguardManager whether the phone is secured and starts its confirm-credential
 * screen.
 */
package android.security;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

public class ChooseLockSettingsHelper {

    public class Utils {
        public boolean isPasswordForFirewallEnabled() {
            return mKeyguard.isDeviceSecure();
        }
    }

    private final Activity mActivity;
    private final KeyguardManager mKeyguard;
    private final Utils mUtils = new Utils();

    public ChooseLockSettingsHelper(Activity activity) {
        mActivity = activity;
        mKeyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
    }

    public Utils utils() {
        return mUtils;
    }

    public boolean launchConfirmationActivity(int request, CharSequence message,
            CharSequence details) {
        Intent intent = mKeyguard.createConfirmDeviceCredentialIntent(message, details);
        if (intent == null) {
            return false;
        }
        mActivity.startActivityForResult(intent, request);
        return true;
    }
}
