/*
 * Lists per-app SMS summary rows from the traffic SMS content provider, limited to rows dated
 * after the start of the current month and ordered newest first. The constructor runs the query
 * and keeps the cursor open until close() releases it. getView and getItemPackageName each move
 * the cursor to the requested position before reading it. Each row's uid is resolved through
 * PackageManager to its first package's label and icon. getItem and getItemId return null and 0,
 * so callers identify a row through getItemPackageName.
 */
package com.android.monitor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TrafficSmsAdapter extends BaseAdapter {
    private static String LOGTAG = "Monitor/TrafficSmsAdater";
    /**
     * The column order fixes the cursor indexes read below: 0 uid, 1 amount, 2 type, 3 date.
     */
    private static String[] TRAFFIC_SMS_PROJECTION = new String[] {
        "uid",
        "amount",
        "type",
        "date"
    };

    private Cursor mCursor;
    private Context mContext;
    private PackageManager mPackageManager;

    /**
     * View holder kept as the row view's tag, so rebinding a reused row skips findViewById.
     */
    private static class ListEntry {
        private TextView  text1;
        private TextView  text2;
        private ImageView icon;
        private TextView  textNumMsg;
    }

    public TrafficSmsAdapter(Context context) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();

        // The month start is passed as a string argument, and the strict > leaves out a row
        // stamped exactly at that midnight.
        String selection = "date" + " > ? ";
        String[] selectionArgs = new String[] {computeFirstDay(Calendar.getInstance())};
        mCursor = mContext.getContentResolver().query(android.provider.Traffic.Sms.SUMMARY_URI,
                TRAFFIC_SMS_PROJECTION, selection, selectionArgs, "date DESC");
    }

    /** Closes the query's cursor, once the list that shows it is gone. */
    public void close() {
        mCursor.close();
    }

    /**
     * Returns the first package sharing the row's uid, or null when the uid has none; a position
     * outside 0..getCount()-1 throws.
     */
    public String getItemPackageName(int position) {
        if (position < 0 || position >= getCount()) {
            throw new IllegalArgumentException(
                    "TrafficSmsAdapter tried to get a view out of range");
        }

        mCursor.moveToPosition(position);
        String[] packagesToUid = mPackageManager.getPackagesForUid(mCursor.getInt(0));
        if(packagesToUid != null && packagesToUid.length > 0) {
            return packagesToUid[0];
        } else {
            return null;
        }
    }

    @Override
    public int getCount() {
        return mCursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = createView(position, parent);
        } else {
            view = convertView;
        }
        bindView(position, view);
        return view;
    }

    private View createView(int position, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.sms_detail_item, parent, false);
        ListEntry entry = new ListEntry();
        entry.text1 = (TextView) view.findViewById(android.R.id.text1);
        entry.text2 = (TextView) view.findViewById(android.R.id.text2);
        entry.textNumMsg = (TextView) view.findViewById(R.id.num_message);
        entry.icon = (ImageView) view.findViewById(android.R.id.icon);

        view.setTag(entry);
        return view;
    }

    /**
     * Fills a row from the cursor: the date column as "yyyy-MM-dd HH:mm", the amount as the
     * message count, and the uid's first package for label and icon. A uid with no package shows
     * the default icon and the app_have_delete text; if the package lookup fails, only the icon is
     * reset.
     */
    private void bindView(int position, View view) {
        mCursor.moveToPosition(position);
        ListEntry entry = (ListEntry) view.getTag();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        entry.text2.setText(mContext.getString(
                    R.string.latest_send_time, df.format(new Date(mCursor.getLong(3)))));
        entry.textNumMsg.setText(mContext.getString(
                    R.string.message_amount, String.valueOf(mCursor.getLong(1))));
        String[] packagesToUid = mPackageManager.getPackagesForUid(mCursor.getInt(0));

        if (packagesToUid == null || packagesToUid.length == 0) {
            entry.icon.setImageDrawable(mPackageManager.getDefaultActivityIcon());
            entry.text1.setText(mContext.getString(R.string.app_have_delete));
        } else {
            try {
                PackageInfo pkgInfo = mPackageManager.getPackageInfo(packagesToUid[0], 0);
                ApplicationInfo appInfo = pkgInfo.applicationInfo;
                entry.text1.setText(appInfo.loadLabel(mPackageManager));
                entry.icon.setImageDrawable(appInfo.loadIcon(mPackageManager));
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOGTAG, "error", e);
                entry.icon.setImageDrawable(mPackageManager.getDefaultActivityIcon());
            }
        }
    }

    /**
     * Returns midnight on day 1 of the given day's month, in the default time zone, as epoch
     * milliseconds in decimal text. clear() zeroes the time fields, so set() leaves no hours or
     * milliseconds behind. Example: any day in March gives March 1 00:00:00.000.
     */
    private String computeFirstDay(Calendar day) {
        Calendar firstDay = Calendar.getInstance();
        firstDay.clear();
        firstDay.set(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), 1);
        return String.valueOf(firstDay.getTimeInMillis());
    }
}
