/*
 * Settings screen that copies three switches into Settings.Secure, lets the user correct the
 * counted mobile data and SMS usage, and clears the counters after the user confirms. The
 * corrections and the clearing go through the ITraffic binder that onCreate fetches from
 * ServiceManager under the name "traffic". A RemoteException from it is logged and otherwise
 * ignored. onResume reloads the switch states each time the screen is shown, and ties the
 * threshold notice to the SMS and mobile monitoring flags that PackageSettings writes.
 */
package com.android.monitor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.app.ITraffic;

public class MonitorSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener{

	CheckBoxPreference mDisplayNotification;
	CheckBoxPreference mTurnOffMobile;
	CheckBoxPreference mNotifyThreshold;
	
	EditTextPreference mMobileUsed;
	EditTextPreference mSmsUsed;
	Preference mClearTraffic;
	
	private ITraffic mTrafficService;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.monitor_settings);
		mTrafficService = ITraffic.Stub.asInterface(ServiceManager
				.getService("traffic"));
		
		mDisplayNotification = (CheckBoxPreference) findPreference("display_notification");
		mNotifyThreshold = (CheckBoxPreference) findPreference("notify_threshold");
		mTurnOffMobile = (CheckBoxPreference) findPreference("turn_off_mobile");
		mMobileUsed = (EditTextPreference) findPreference("mobile_traffic_used");
		mSmsUsed = (EditTextPreference) findPreference("sms_traffic_used");
		mClearTraffic = findPreference("clear_traffic");
		mMobileUsed.setDialogMessage(R.string.mobile_traffic_used);
		mSmsUsed.setDialogMessage(R.string.sms_traffic_used);
		mMobileUsed.setDialogTitle(null);
		mMobileUsed.setDialogIcon(null);
		mSmsUsed.setDialogTitle(null);
		mSmsUsed.setDialogIcon(null);
		mMobileUsed.setOnPreferenceChangeListener(this);
		mSmsUsed.setOnPreferenceChangeListener(this);
		
		// An empty text becomes "0" so the edit dialog opens with a number. setText does not call
		// the change listener, so nothing is sent to the service here.
		if(TextUtils.isEmpty(mMobileUsed.getText())){
			mMobileUsed.setText("0");
		}
		if(TextUtils.isEmpty(mSmsUsed.getText())){
			mSmsUsed.setText("0");
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// isChecked() reads the box's state when the click arrives, and it is stored as 1 or 0
		// under that box's Settings.Secure key.
		if (preference == mDisplayNotification) {
			final boolean val = mDisplayNotification.isChecked();
			Settings.Secure.putInt(getContentResolver(),
					"display_traffic_notification", val ? 1 : 0);
		} else if (preference == mNotifyThreshold) {
			final boolean val = mNotifyThreshold.isChecked();
			Settings.Secure.putInt(getContentResolver(),
					"notify_threshold_exceed", val ? 1 : 0);
		} else if (preference == mTurnOffMobile) {
			final boolean val = mTurnOffMobile.isChecked();
			Settings.Secure.putInt(getContentResolver(),
					"auto_turn_off_mobile", val ? 1 : 0);
		} else if (preference == mClearTraffic) {

			// Clearing only happens after the user confirms. Cancel has no listener and just
			// closes the dialog.
			new AlertDialog.Builder(this).setPositiveButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// BUTTON1 has the same value as BUTTON_POSITIVE, so this check passes
							// for the OK button.
							if (which == DialogInterface.BUTTON1) {
								try {
									mTrafficService.clearTraffic();
								} catch (RemoteException e) {
									Log.e("Monitor", "RemoteException:",
											e);
								}
							}
						}
					}).setNegativeButton(android.R.string.cancel, null)
					.setMessage(R.string.confirm_clear).show();
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean monitor_sms, monitor_mobile;
		monitor_sms = Settings.Secure.getInt(getContentResolver(),
				"monitor_sms_traffic", 0) == 1;
		monitor_mobile = Settings.Secure.getInt(getContentResolver(),
				"monitor_mobile_traffic", 0) == 1;
		// The threshold box follows the two monitoring flags. With both off it is disabled and
		// unchecked; with either on it is enabled and checked. notify_threshold_exceed is
		// rewritten to match on every resume, replacing whatever the user last toggled.
		if (!monitor_sms && !monitor_mobile) {
			mNotifyThreshold.setEnabled(false);
			mNotifyThreshold.setChecked(false);
			Settings.Secure.putInt(getContentResolver(), "notify_threshold_exceed", 0);
		} else {
			mNotifyThreshold.setEnabled(true);
			mNotifyThreshold.setChecked(true);
			Settings.Secure.putInt(getContentResolver(), "notify_threshold_exceed", 1);
		}
		
		// Missing keys read as 0, so these boxes show unchecked until their setting is first
		// written.
		boolean checked = Settings.Secure.getInt(getContentResolver(),
				"display_traffic_notification", 0) == 1;
		mDisplayNotification.setChecked(checked);
		
		checked = Settings.Secure.getInt(getContentResolver(),
				"auto_turn_off_mobile", 0) == 1;
		mTurnOffMobile.setChecked(checked);
	}
	

	@Override
	public boolean onPreferenceChange(Preference p, Object newVal) {
		// Both edit boxes deliver String values. Returning false refuses the edit and keeps the
		// old text; returning true lets the preference save the new text.
		String valStr = (String) newVal;
		if (TextUtils.isEmpty(valStr))
			return false;
		try {
			if (p == mMobileUsed) {
				// Fractional megabytes are accepted: 1.5 becomes (long)(1048576.0 * 1.5) = 1572864
				// bytes, and the cast drops any fraction of a byte.
				double val = Double.parseDouble(valStr);
				try {
					// value is entered in MB, the service expects bytes
					mTrafficService.fixMobileTraffic((long)(1048576.0 * val));
					// The toast shows the text as typed, not the converted byte count.
					Toast.makeText(this, getString(R.string.mobile_used_toast, valStr), Toast.LENGTH_SHORT).show();
				} catch (RemoteException e) {
					Log.e("Monitor", "RemoteException:", e);
				}
			} else if (p == mSmsUsed) {
				// SMS counts must be whole numbers, so "2.5" throws NumberFormatException and is
				// refused below.
				int val = Integer.parseInt(valStr);
				try {
					mTrafficService.fixSmsTraffic(val);
					Toast.makeText(this, getString(R.string.sms_used_toast, val), Toast.LENGTH_SHORT).show();
				} catch (RemoteException e) {
					Log.e("Monitor", "RemoteException:", e);
				}
			}
		} catch (NumberFormatException e) {
			// A non-numeric entry, such as a lone ".", is refused like an empty one.
			return false;
		}
		// A RemoteException also reaches this line, so the new text is saved even when the service
		// call did not go through.
		return true;
	}

}
