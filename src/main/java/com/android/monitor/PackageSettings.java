/*
 * Edits the SMS and mobile data limits and thresholds, the two monitoring switches and
 * first_traffic_day, all kept in Settings.Secure. onPreferenceChange parses each change, writes it
 * there and then returns false, so the preferences never store the raw entry. init() then rereads
 * Settings.Secure and rewrites the texts and summaries. Texts carry a unit suffix, which trimUnit
 * strips before parsing. Mobile values are entered in MB but stored in bytes.
 */
package com.android.monitor;

import android.content.ContentResolver;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;

public class PackageSettings extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	private EditTextPreference mSMSLimit;
	private EditTextPreference mMobileLimit;
	private EditTextPreference mMobileThreshold;
	private EditTextPreference mSMSThreshold;
	private EditTextPreference mFirstTrafficDay;
	private CheckBoxPreference mMonitorSMS;
	private CheckBoxPreference mMonitorMobile;
	
	/**
	 * Bytes per MB, 1048576. It is a long so that an entered MB count times MB is computed in long
	 * arithmetic: 3000 * MB = 3145728000, which is past the int range.
	 */
	private long MB = 1024 * 1024;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.package_settings);
		mMonitorSMS = (CheckBoxPreference) findPreference("monitor_sms_traffic");
		mMonitorMobile = (CheckBoxPreference) findPreference("monitor_mobile_traffic");
		mSMSLimit = (EditTextPreference) findPreference("sms_traffic_limit");
		mSMSThreshold = (EditTextPreference) findPreference("sms_traffic_threshold");
		mMobileLimit = (EditTextPreference) findPreference("mobile_traffic_limit");
		mMobileThreshold = (EditTextPreference) findPreference("mobile_traffic_threshold");
		mFirstTrafficDay = (EditTextPreference) findPreference("first_traffic_day");
		mMonitorSMS.setOnPreferenceChangeListener(this);
		mMonitorMobile.setOnPreferenceChangeListener(this);
		mSMSLimit.setOnPreferenceChangeListener(this);
		mSMSThreshold.setOnPreferenceChangeListener(this);
		mMobileLimit.setOnPreferenceChangeListener(this);
		mMobileThreshold.setOnPreferenceChangeListener(this);
		mFirstTrafficDay.setOnPreferenceChangeListener(this);
		
		init();
	}

	private void init() {
		ContentResolver cr = getContentResolver();
		// Limit and threshold texts are only filled in while their monitoring switch is on.
		// Otherwise they keep whatever text they already hold.
		mMonitorSMS.setChecked(Settings.Secure.getInt(getContentResolver(), "monitor_sms_traffic", 0) == 1);
		if(mMonitorSMS.isChecked()){
			// When the keys are unset, the SMS limit defaults to 250 and the threshold to 200.
			mSMSLimit.setText(String.valueOf(Settings.Secure.getInt(cr, "sms_traffic_limit", 250))+getString(R.string.sms_unit));
			mSMSThreshold.setText(String.valueOf(Settings.Secure.getInt(cr, "sms_traffic_threshold", 200))+getString(R.string.sms_unit));
		}
		
		mMonitorMobile.setChecked(Settings.Secure.getInt(getContentResolver(), "monitor_mobile_traffic", 0) == 1);
		if(mMonitorMobile.isChecked()){
			// The defaults 50L*1024*1024 and 40L*1024*1024 bytes, as Traffic reads them, are shown
			// as 50 and 40, and integer division drops any remainder below 1 MB.
			mMobileLimit.setText(String.valueOf(Settings.Secure.getLong(cr, "mobile_traffic_limit", 50L*1024*1024)/MB)+getString(R.string.mobile_unit));
			mMobileThreshold.setText(String.valueOf(Settings.Secure.getLong(cr, "mobile_traffic_threshold", 40L*1024*1024)/MB)+ getString(R.string.mobile_unit));
		}
		// Defaults to 1 and carries no unit suffix.
		mFirstTrafficDay.setText(String.valueOf(Settings.Secure.getInt(getContentResolver(), "first_traffic_day", 1)));
		
		// Summaries copy the texts, units included, so the current values show under each entry.
		mSMSLimit.setSummary(mSMSLimit.getText());
		mSMSThreshold.setSummary(mSMSThreshold.getText());
		mMobileLimit.setSummary(mMobileLimit.getText());
		mMobileThreshold.setSummary(mMobileThreshold.getText());
		mFirstTrafficDay.setSummary(mFirstTrafficDay.getText());
	}

	// keeps only the leading digits, dropping the unit suffix
	private String trimUnit(Object object){
		String value = object.toString();
		int i = 0;
		// Stops at the first non-digit: "12.5" gives "12". An empty text, or one starting with a
		// non-digit, gives "", which parseInt and parseLong reject.
		for(; i < value.length(); i++){
			if(!Character.isDigit(value.charAt(i)))
				break;
		}
		return value.substring(0, i);
	}
	
	@Override
	public boolean onPreferenceChange(Preference p, Object newValue) {
		ContentResolver r = getContentResolver();
		try {
			if (p == mMonitorSMS) {
				// Checkbox changes arrive as a Boolean, stored as 1 or 0.
				Settings.Secure.putInt(r, "monitor_sms_traffic", ((Boolean)newValue) ? 1 : 0);
			} else if (p == mMonitorMobile) {
				Settings.Secure.putInt(r, "monitor_mobile_traffic", ((Boolean)newValue) ? 1 : 0);
			} else if (p == mSMSLimit) {
				Settings.Secure.putInt(getContentResolver(), "sms_traffic_limit", 
						Integer.parseInt(trimUnit(newValue)));
			} else if (p == mSMSThreshold) {
				Settings.Secure.putInt(getContentResolver(), "sms_traffic_threshold", 
						Integer.parseInt(trimUnit(newValue)));
			} else if (p == mMobileLimit) {
				// Entered megabytes become bytes: 40 gives 40 * 1048576 = 41943040.
				Settings.Secure.putLong(getContentResolver(), "mobile_traffic_limit", 
						Long.parseLong(trimUnit(newValue))*MB);
			} else if (p == mMobileThreshold) {
				Settings.Secure.putLong(getContentResolver(), "mobile_traffic_threshold", 
						Long.parseLong(trimUnit(newValue))*MB);
			} else if (p == mFirstTrafficDay) {
				// Parsed from the whole entry without trimUnit, so any trailing text makes it fail
				// and nothing is stored.
				Settings.Secure.putInt(r, "first_traffic_day", Integer.parseInt(newValue.toString()));
			}
		} catch (NumberFormatException e) {
			// An empty or non-numeric entry is refused, and init() shows the stored value again.
		}
		// Because false is returned, the preference itself does not change. init() shows the
		// stored value instead, including a monitoring switch's new checked state and the limit
		// texts it unlocks.
		init();
		return false;
	}

}
