/*
 * Shows one TrafficData snapshot from the "traffic" system service: a phone-call panel, SMS and
 * mobile-data package panels with usage bars against limits kept in secure settings, and a table
 * of mobile and Wi-Fi byte totals. onResume fetches the snapshot and redraws the panels from it.
 * The sliding switch and the confirm dialog's buttons store "enable_monitor_traffic" and show or
 * hide the byte table, with this activity as the dialog's click listener. The date receiver is
 * registered in onResume and removed in onPause, so those two calls must stay paired.
 */
package com.android.monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingButton;
import android.widget.TextView;

import com.android.internal.app.ITraffic;
import com.android.internal.os.TrafficData;

import java.util.Calendar;

public class Traffic extends Activity implements DialogInterface.OnClickListener {

    // BroadcastReceiver to update time label when it passes midnight
    private BroadcastReceiver mDateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDuration();
        }
    };

    private ITraffic mTrafficService;

    /**
     * Last snapshot from the service, null until a fetch succeeds; every update method except
     * updateDuration reads it without a null check, so callers test it first.
     */
    private TrafficData mTrafficData;
    private SlidingButton mEnableMonitor;
    private View mPhoneCallPanel;
    private View mSMSPackagePanel;
    private View mMobilePackagePanel;
    private View mTrafficDetailPanel;
    /**
     * Row-major cells, mCols per row, at index row*mCols+col: column 0 is the counter name, 1
     * mobile bytes, 2 Wi-Fi bytes. For example, row 2's Wi-Fi cell is 2*3+2 = 8. Filled once by
     * createTrafficTable.
     */
    private TextView[] mTableCells;

    /**
     * Number of counters shown; the table and both byte arrays are sized from it, though the
     * last-row layout in createTrafficTable is tied to index 3 rather than to this value.
     */
    private final int mRows = 4;
    private final int mCols = 3;

    /**
     * Sent plus received bytes per counter, in the order the service's arrays use;
     * updateTrafficTable rewrites them on every redraw.
     */
    private long [] mMobileBytes = new long[mRows];
    private long [] mWifiBytes = new long[mRows];

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.traffic);

        // Resolved once here; both the switch listener and onResume call through this proxy.
        mTrafficService = ITraffic.Stub.asInterface(ServiceManager.getService("traffic"));

        mEnableMonitor = (SlidingButton)findViewById(R.id.enable_monitor);
        // A missing setting reads as 1, so monitoring starts switched on.
        mEnableMonitor.setChecked(Settings.Secure.getInt(getContentResolver(),
                    "enable_monitor_traffic", 1) == 1);
        mEnableMonitor.setOnCheckedChangedListener(new SlidingButton.OnCheckedChangedListener() {
                public void onCheckedChanged(boolean checked) {
                    // Turning off only asks for confirmation here. onClick stores the setting, or
                    // turns the switch back on if the user cancels, as does dismissing the dialog.
                    if (!checked) {
                        new AlertDialog.Builder(Traffic.this)
                        .setPositiveButton(android.R.string.ok, Traffic.this)
                        .setNegativeButton(android.R.string.cancel, Traffic.this)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                mEnableMonitor.setChecked(true);
                            }
                        })
                        .setMessage(R.string.confirm_disable_monitor).show();
                    } else {
                        Settings.Secure.putInt(getContentResolver(),
                                "enable_monitor_traffic", 1);
                        mTrafficDetailPanel.setVisibility(View.VISIBLE);

                        // refresh() runs before the fetch so the redrawn table holds fresh counts.
                        // If either call throws, the previous mTrafficData, if any, is kept and
                        // redrawn.
                        try {
                            mTrafficService.refresh();
                            mTrafficData = mTrafficService.getTrafficData();
                        } catch (RemoteException e) {
                            Log.e("Monitor", "RemoteException:", e);
                        }
                        if (mTrafficData != null)
                            updateTrafficTable();
                    }
                }
            });

        // The SMS and mobile panels share one set of child ids, so their update methods look up
        // the same ids inside each panel.
        mPhoneCallPanel = findViewById(R.id.phone_call_panel);
        mSMSPackagePanel = findViewById(R.id.sms_package_panel);
        mMobilePackagePanel = findViewById(R.id.mobile_package_panel);
        mTrafficDetailPanel = findViewById(R.id.traffic_detail_panel);

        // Rows and cell references are built once here, because updateTrafficTable only sets text
        // on mTableCells.
        createTrafficTable();

        setTitle(getString(R.string.traffic_data));
    }

    /**
     * Besides the activity title, the text is also written into the window's android.R.id.title
     * view.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        TextView titleView = (TextView) findViewById(android.R.id.title);
        titleView.setText(title);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Fetched before the panels are drawn because they all read mTrafficData. If the call
            // throws, the last snapshot is shown, and with none yet the panels are left undrawn.
            mTrafficData = mTrafficService.getTrafficData();
        } catch (RemoteException e) {
            Log.e("Monitor", "RemoteException:", e);
        }

        // The period label depends only on the date and settings, so it is drawn even when there
        // is no snapshot.
        updateDuration();
        if (mTrafficData != null) {
            updatePhoneCallPanel(mPhoneCallPanel);
            updateSMSPackagePanel(mSMSPackagePanel);
            updateMobilePackagePanel(mMobilePackagePanel);
            updateTrafficTable();
        }

        // Table visibility follows the switch as currently shown, not a fresh read of the setting.
        if (mEnableMonitor.isChecked()) {
            mTrafficDetailPanel.setVisibility(View.VISIBLE);
        } else {
            mTrafficDetailPanel.setVisibility(View.GONE);
        }

        // Registered here and removed in onPause, so midnight updates arrive only while the
        // activity is in the foreground.
        registerReceiver(mDateChangedReceiver, new IntentFilter(Intent.ACTION_DATE_CHANGED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mDateChangedReceiver);
    }

    /**
     * Adds mRows inflated rows to traffic_table; row 3 uses traffic_last_row and the others use
     * traffic_row. Inflating with the table as parent but not attached gives each row the table's
     * layout params before addView.
     */
    private void createTrafficTable() {
        LinearLayout table = (LinearLayout)findViewById(R.id.traffic_table);
        LayoutInflater inflater =
            (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mTableCells = new TextView[mRows * mCols];
        for(int i=0; i<mRows; i++) {
            View row = inflater.inflate(i == 3?R.layout.traffic_last_row:R.layout.traffic_row,
                    table, false);
            mTableCells[i * mCols + 0] = (TextView)row.findViewById(R.id.traffic_counter);
            mTableCells[i * mCols + 1] = (TextView)row.findViewById(R.id.mobile_bytes);
            mTableCells[i * mCols + 2] = (TextView)row.findViewById(R.id.wifi_bytes);
            table.addView(row);
        }
    }

    /**
     * Shows the current counting period, from day "first_traffic_day" (default 1) of this or the
     * previous month up to today; on that day itself only today's date is shown. Calendar.MONTH is
     * zero-based, hence the + 1. Example: first day 15 and today 10 March gives the range 15
     * February to 10 March. On 10 January, pmonth wraps to 11 and the year drops by one, giving 15
     * December of the year before.
     */
    private void updateDuration() {
        TextView message = (TextView) findViewById(R.id.duration);

        Calendar now = Calendar.getInstance();
        int firstDay =
            Settings.Secure.getInt(getContentResolver(),
                    "first_traffic_day", 1);

        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        if (day == firstDay) {
            message.setText(DateFormat.getDateFormat(this).format(now.getTime()));
        } else if (day > firstDay) {
            message.setText(getString(R.string.duration, year, month + 1, firstDay,
                        year, month + 1, day));
        } else {
            int pmonth = month - 1;
            int pyear = year;
            if(month == 0) {
                pmonth = 11;
                pyear = year - 1;
            }
            message.setText(getString(R.string.duration, pyear, pmonth + 1, firstDay,
                        year, month + 1, day));
        }
    }

    /**
     * Call times are treated as seconds and shown rounded up to whole minutes by
     * formatElapsedTime.
     */
    private void updatePhoneCallPanel(View panel) {
        TextView outgoingTime = (TextView) panel.findViewById(R.id.outgoing_call_time);
        TextView incomingTime = (TextView) panel.findViewById(R.id.incoming_call_time);
        outgoingTime.setText(formatElapsedTime(this, mTrafficData.getCall().getOutCallTime()));
        incomingTime.setText(formatElapsedTime(this, mTrafficData.getCall().getInCallTime()));
    }

    /**
     * Summarises the outbox SMS count. With "monitor_sms_traffic" not 1, only the sent-count text
     * and the settings button show, and the method returns early. Otherwise a bar splits the limit
     * into used and remaining parts and marks the threshold.
     */
    private void updateSMSPackagePanel(View panel) {
        ContentResolver cr = getContentResolver();
        final int smsAmount = mTrafficData.getSMS().getOutboxSMS();

        TextView title = (TextView) panel.findViewById(R.id.pacakge_title);
        title.setText(getString(R.string.sms_package));

        View smsSummaryArea = panel.findViewById(R.id.package_summary);
        smsSummaryArea.setOnClickListener(mCheckSmsDetails);
        TextView smsSummary = (TextView) panel.findViewById(R.id.package_info);
        smsSummary.setText(getString(R.string.sms_have_send_number, smsAmount));
        smsSummary.setOnClickListener(mCheckSmsDetails);
        TextView smsLimit = (TextView) panel.findViewById(R.id.limit);

        Button butSet = (Button) panel.findViewById(R.id.package_settings);
        butSet.setOnClickListener(mLaunchSettings);

        boolean enableListen = Settings.Secure.getInt(cr,
                "monitor_sms_traffic", 0) == 1;
        if (!enableListen) {
            smsSummary.setVisibility(View.VISIBLE);
            smsSummaryArea.setVisibility(View.GONE);
            smsLimit.setVisibility(View.GONE);
            butSet.setVisibility(View.VISIBLE);
            return;
        }

        smsSummary.setVisibility(View.GONE);
        smsSummaryArea.setVisibility(View.VISIBLE);
        smsLimit.setVisibility(View.VISIBLE);
        butSet.setVisibility(View.GONE);

        ImageView used = (ImageView) panel.findViewById(R.id.traffic_used);
        View remain = panel.findViewById(R.id.traffic_remain);
        View threshold = panel.findViewById(R.id.traffic_threshold);

        TextView usedText = (TextView) panel.findViewById(R.id.used);
        TextView remainText = (TextView) panel.findViewById(R.id.remain);
        TextView thresholdText = (TextView) panel.findViewById(R.id.threshold);

        final int limit = Settings.Secure.getInt(cr,
                "sms_traffic_limit", 250);
        int thresh = Settings.Secure.getInt(cr,
                "sms_traffic_threshold", 200);
        // Clamped at zero so the remain bar never gets a negative weight; the text below reports
        // the overrun instead.
        final int remainAmount = (limit - smsAmount) >= 0 ? limit - smsAmount : 0;

        // The float cast before dividing avoids integer division, which would give weight 0 for
        // any count below the limit. Example: limit 250 with 100 sent gives used 0.4 and remain
        // 0.6.
        smsLimit.setText(formatSMS(this, limit));
        ((LinearLayout.LayoutParams)used.getLayoutParams()).weight =
            (float)smsAmount / limit;
        ((LinearLayout.LayoutParams)remain.getLayoutParams()).weight =
            (float)remainAmount / limit;
        int resid;
        // At or above the threshold, the bar and both texts switch to the warning drawable and
        // red; below it they use the normal secondary text color.
        if (smsAmount < thresh) {
            resid = R.drawable.healthy;
            usedText.setTextColor(
                    getResources().getColorStateList(android.R.color.secondary_text_dark));
            remainText.setTextColor(
                    getResources().getColorStateList(android.R.color.secondary_text_dark));
        } else {
            resid = R.drawable.warning;
            usedText.setTextColor(0xffd53c3c);
            remainText.setTextColor(0xffd53c3c);
        }

        // The threshold marker's weight is the threshold over the part of the limit above it: with
        // 200 and 250 that is 200 / 50 = 4.
        used.setBackgroundResource(resid);
        ((LinearLayout.LayoutParams)threshold.getLayoutParams()).weight =
            (float)thresh / (limit - thresh);

        usedText.setText(getString(R.string.sent) + formatSMS(this, smsAmount));
        // A negative difference means the limit is passed, so the text shows the overrun, e.g. 260
        // sent on a limit of 250 shows 10 under the exceed label.
        if ((limit - smsAmount) >= 0) {
            remainText.setText(getString(R.string.remain) + formatSMS(this, limit - smsAmount));
        } else {
            remainText.setText(getString(R.string.exceed) + formatSMS(this, smsAmount - limit));
        }
        thresholdText.setText(getString(R.string.threshold) + formatSMS(this, thresh));
    }

    /**
     * Follows the SMS panel's steps for mobile bytes, keyed by "monitor_mobile_traffic", with
     * limit and threshold defaulting to 50 MiB and 40 MiB. When monitoring is off there is no
     * count text here, only the settings button.
     */
    private void updateMobilePackagePanel(View panel) {
        ContentResolver cr = getContentResolver();

        TextView title = (TextView) panel.findViewById(R.id.pacakge_title);
        title.setText(getString(R.string.mobile_package));

        View mobileSummaryArea = panel.findViewById(R.id.package_summary);
        TextView mobileLimit = (TextView) panel.findViewById(R.id.limit);

        Button butSet = (Button) panel.findViewById(R.id.package_settings);
        butSet.setOnClickListener(mLaunchSettings);

        boolean enableListen = Settings.Secure.getInt(cr,
                "monitor_mobile_traffic", 0) == 1;
        if (!enableListen) {
            mobileSummaryArea.setVisibility(View.GONE);
            mobileLimit.setVisibility(View.GONE);
            butSet.setVisibility(View.VISIBLE);
            return;
        }

        mobileSummaryArea.setVisibility(View.VISIBLE);
        mobileLimit.setVisibility(View.VISIBLE);
        butSet.setVisibility(View.GONE);

        ImageView used = (ImageView) panel.findViewById(R.id.traffic_used);
        View remain = panel.findViewById(R.id.traffic_remain);
        View threshold = panel.findViewById(R.id.traffic_threshold);

        TextView usedText = (TextView) panel.findViewById(R.id.used);
        TextView remainText = (TextView) panel.findViewById(R.id.remain);
        TextView thresholdText = (TextView) panel.findViewById(R.id.threshold);

        final long limit = Settings.Secure.getLong(cr,
                "mobile_traffic_limit", 50 * 1024 * 1024);
        final long thresh = Settings.Secure.getLong(cr,
                "mobile_traffic_threshold", 40 * 1024 * 1024);

        // Usage is sent plus received at index 1 of the snapshot's mobile counters; in the table
        // that counter appears in row mRows-1-1 = 2.
        final long[] mobileTxBytes = mTrafficData.getMobileTxBytes();
        final long[] mobileRxBytes = mTrafficData.getMobileRxBytes();
        final long usedBytes = mobileTxBytes[1] +
            mobileRxBytes[1];
        // Clamped as for SMS. Example: 30 MiB used of 50 MiB gives bar weights 0.6 and 0.4, and
        // the default threshold weight is 40 / (50 - 40) = 4.
        final long remainBytes = (limit - usedBytes) >= 0 ? limit - usedBytes : 0;

        mobileLimit.setText(formatBytes(this, limit));
        ((LinearLayout.LayoutParams)used.getLayoutParams()).weight =
            (float)usedBytes / limit;
        ((LinearLayout.LayoutParams)remain.getLayoutParams()).weight =
            (float)remainBytes / limit;
        int resid;
        if (usedBytes < thresh) {
            resid = R.drawable.healthy;
            usedText.setTextColor(
                    getResources().getColorStateList(android.R.color.secondary_text_dark));
            remainText.setTextColor(
                    getResources().getColorStateList(android.R.color.secondary_text_dark));
        } else {
            resid = R.drawable.warning;
            usedText.setTextColor(0xffd53c3c);
            remainText.setTextColor(0xffd53c3c);
        }

        used.setBackgroundResource(resid);
        ((LinearLayout.LayoutParams)threshold.getLayoutParams()).weight =
            (float)thresh / (limit - thresh);

        usedText.setText(getString(R.string.used) + formatBytes(this, usedBytes));
        if ((limit - usedBytes) >= 0) {
            remainText.setText(getString(R.string.remain) + formatBytes(this, limit - usedBytes));
        } else {
            remainText.setText(getString(R.string.exceed) + formatBytes(this, usedBytes - limit));
        }
        thresholdText.setText(getString(R.string.threshold) + formatBytes(this, thresh));
    }

    /**
     * Totals sent and received bytes per counter for mobile and Wi-Fi, then fills the table in
     * reverse counter order. Row i shows counter mRows-i-1, so row 0 shows counter 3 and row 3
     * shows counter 0, while the name column takes names[i] from counter_names in row order.
     */
    private void updateTrafficTable() {
        long [] bytes;

        bytes = mTrafficData.getMobileTxBytes();
        long [] mobileRxBytes = mTrafficData.getMobileRxBytes();
        // Each snapshot array must hold at least mRows entries, or this loop throws.
        for(int i=0; i<mRows; i++) {
            mMobileBytes[i] = bytes[i] + mobileRxBytes[i];
        }

        bytes = mTrafficData.getWifiTxBytes();
        long [] wifiRxBytes = mTrafficData.getWifiRxBytes();
        for(int i=0; i<mRows; i++) {
            mWifiBytes[i] = bytes[i] + wifiRxBytes[i];
        }

        String [] names = getResources().getStringArray(R.array.counter_names);
        for(int i=0; i<mRows; i++) {
            mTableCells[i * mCols + 0].setText(names[i]);
            mTableCells[i * mCols + 1].setText(formatBytes(this, mMobileBytes[mRows-i-1]));
            mTableCells[i * mCols + 2].setText(formatBytes(this, mWifiBytes[mRows-i-1]));
        }
    }

    /**
     * Fills the count into the sms_amount string resource.
     */
    public static String formatSMS(Context context, int amount) {
        return context.getString(R.string.sms_amount, amount);
    }

    /**
     * Formats a size with the platform file-size formatter and removes a fraction made only of
     * zeros; only '.' is recognised as a decimal point. Example: "12.00 MB" has its dot at 2, and
     * the scan passes both zeros and stops at the space with i = 5, giving "12" + " MB". "1.50 MB"
     * is returned unchanged on reaching '5'.
     */
    public static String formatBytes(Context context, long bytes) {
        String value = Formatter.formatFileSize(context, bytes);
        int dotIndex = value.indexOf('.');
        if (dotIndex != -1) {
            int i;
            final int size = value.length();
            for (i = dotIndex + 1; i < size; i++) {
                char c = value.charAt(i);
                if (!Character.isDigit(c)) {
                    break;
                }
                // Any nonzero fraction digit keeps the value as formatted.
                if (c != '0') {
                    return value;
                }
            }
            // the fraction holds only zeros: drop the dot and its digits
            value = value.substring(0, dotIndex) + value.substring(i);
        }
        return value;
    }

    /**
     * Splits a seconds count into days, hours and minutes and picks the coarsest string resource
     * that applies; the day and hour forms also show the smaller units, even when zero. Example:
     * 90061 seconds rounds to 90120, which gives 1 day, leaves 3720 for 1 hour, and leaves 120 for
     * 2 minutes. Zero seconds yields an empty string, since no branch appends.
     */
    public static String formatElapsedTime(Context context, long totalSeconds) {
        StringBuilder sb = new StringBuilder();
        long days = 0;
        long hours = 0;
        long minutes = 0;

        // Leftover seconds count as a whole minute, rounded up before the split so that the
        // extra minute carries into hours and days.
        totalSeconds = (totalSeconds + 59) / 60 * 60;
        if (totalSeconds >= 86400) {
            days = totalSeconds / 86400;
            totalSeconds -= days * 86400;
        }
        if (totalSeconds >= 3600) {
            hours = totalSeconds / 3600;
            totalSeconds -= hours * 3600;
        }
        if (totalSeconds >= 60) {
            minutes = totalSeconds / 60;
            totalSeconds -= minutes * 60;
        }

        if (days > 0) {
            sb.append(context.getString(R.string.duration_days, days, hours, minutes));
        } else if (hours > 0) {
            sb.append(context.getString(R.string.duration_hours, hours, minutes));
        } else if (minutes > 0) {
            sb.append(context.getString(R.string.duration_minutes, minutes));
        }

        return sb.toString();
    }

    /**
     * Serves only the disable-confirmation dialog. OK stores 0 and hides the table; Cancel turns
     * the switch back on to match the unchanged setting.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Settings.Secure.putInt(getContentResolver(),
                    "enable_monitor_traffic", 0);
            mTrafficDetailPanel.setVisibility(View.GONE);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            mEnableMonitor.setChecked(true);
        }
    }

    /**
     * Shared by both package panels' settings buttons; opens PackageSettings.
     */
    private View.OnClickListener mLaunchSettings = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(Traffic.this, PackageSettings.class);
            startActivity(intent);
        }
    };

    /**
     * Set on both the SMS summary area and the summary text, whichever is visible; opens the
     * per-app SMS list.
     */
    private View.OnClickListener mCheckSmsDetails = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(Traffic.this, TrafficSmsDetailsActivity.class);
            startActivity(intent);
        }
    };
}
