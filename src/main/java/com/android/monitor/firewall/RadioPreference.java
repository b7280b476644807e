/*
 * Shows a preference row whose icon acts as a radio mark and reports becoming selected to one
 * OnSelectedListener. Selection lives only in mSelected, and setSelected fires the listener only
 * on a change to true, so the owning screen must clear the other options itself. A click on the
 * row selects it, while a click on the widget frame starts the Intent taken from the preference.
 * savePreference copies this option's stored values from default shared preferences, keyed by
 * setting name plus this preference's key, into system settings.
 */
package com.android.monitor.firewall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Customized Preference for Options of Firewall.
 * 
 */
public class RadioPreference extends Preference implements View.OnClickListener {

    private OnSelectedListener mSelectionListener;

    private ImageView mImageView;

    /**
     * Not persisted by this class; the owning activity restores it in onResume.
     */
    private boolean mSelected = false;

    private View mNext;

    /**
     * Holds the preference's Intent after the first click; setIntent(null) clears the preference's
     * own copy, so the row click itself does not start it and only the widget frame does.
     */
    private Intent mIntent;

    private Context mContext;

    private SharedPreferences mPref;

    public RadioPreference(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        // Starts with the unselected icon resource, the same value refreshRadioIcon uses when
        // mSelected is false.
        setIcon(17301810);

        mContext = context;
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public RadioPreference(Context context) {
        this(context, null);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View realView = super.onCreateView(parent);

        mImageView = (ImageView) realView.findViewById(android.R.id.icon);
        mNext = realView.findViewById(android.R.id.widget_frame);
        // The widget frame, when the layout has one, becomes a separate click target handled by
        // onClick(View).
        if (mNext != null) {
            mNext.setClickable(true);
            mNext.setOnClickListener(this);
        }
        // Applies the current state at creation, since mImageView is null until here and earlier
        // setSelected calls could not update the icon.
        refreshRadioIcon();

        return realView;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        refreshRadioIcon();
    }

    private void refreshRadioIcon() {
        if (null != mImageView) {
            if (mSelected) {
                mImageView
                        .setImageResource(17301813);
            } else {
                mImageView
                        .setImageResource(17301810);
            }
        }
    }

    public void setSelected(boolean selected) {
        // Setting the same value again does nothing, which keeps repeated clicks from firing the
        // listener twice.
        if (mSelected != selected) {
            mSelected = selected;
            refreshRadioIcon();

            if (mSelectionListener != null && mSelected) {
                mSelectionListener.onSelected(this);
            }
        }
    }

    public boolean getSelected() {
        return mSelected;
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        mSelectionListener = listener;
    }

    public interface OnSelectedListener {
        public void onSelected(Preference preference);
    }

    public void onClick(View v) {
        if (mIntent == null) {
            mIntent = getIntent();
            if (mIntent != null)
                setIntent(null);
        }

        // Starts the Intent only for the widget-frame view, and nothing happens when no Intent was
        // set.
        if (v == mNext && mIntent != null) {
            mContext.startActivity(mIntent);
        }
    }

    @Override
    protected void onClick() {
        if (mIntent == null) {
            mIntent = getIntent();
            if (mIntent != null)
                setIntent(null);
        }

        setSelected(true);
    }

    public void savePreference() {
        // For the no-firewall key the three actions are zeroed; for any other key each is copied
        // from the key "firewall_call_act" + "opt_reject_all", giving
        // "firewall_call_actopt_reject_all", and so on, defaulting to 0.
        if (TextUtils.equals(getKey(), "opt_no_firewall")) {
            Settings.System.putInt(mContext.getContentResolver(), "firewall_hide_calllog", 0);
            Settings.System.putInt(mContext.getContentResolver(), "firewall_call_act", 0);
            Settings.System.putInt(mContext.getContentResolver(), "firewall_sms_act", 0);
        } else {
            if (TextUtils.equals(getKey(), "opt_reject_list")) {
                // Only the reject-list option takes incoming_call_limit_setting from its stored
                // value; the activity writes that setting directly for the other options.
                Settings.System.putInt(mContext.getContentResolver(), "incoming_call_limit_setting",
                        mPref.getInt("incoming_call_limit_setting"
                                + getKey(), 0));
            }

            Settings.System.putInt(mContext.getContentResolver(), "firewall_hide_calllog", mPref
                    .getInt("firewall_hide_calllog"
                            + getKey(), 0));
            Settings.System.putInt(mContext.getContentResolver(), "firewall_call_act", mPref.getInt(
                    "firewall_call_act"
                            + getKey(), 0));
            Settings.System.putInt(mContext.getContentResolver(), "firewall_sms_act", mPref
                    .getInt("firewall_sms_act" + getKey(), 0));
        }
    }
}
