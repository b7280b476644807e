/*
 * Shows the entries of the Telephony.FirewallLog provider, switching between call entries (type 1)
 * and message entries (types 2 and 3) with two buttons. The list can be limited to one number
 * given as the "data1" extra. startQuery cancels anything pending under its token, then queues an
 * asynchronous query and an update that marks the same rows read. QueryHandler hands the resulting
 * cursor to the adapter and shows the row count, and after the update it refreshes the
 * notification through FirewallSettings. Deleting through delete mode, the context menu or
 * clear-all removes rows through the content resolver and then calls startQuery again. Tapping a
 * row opens a dialog built from the reason code kept in the row's view holder.
 */
package com.android.monitor.firewall;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DeleteModeListView;
import android.widget.DeleteModeListView.DeleteModeListener;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.monitor.R;

import java.lang.ref.WeakReference;

public class FirewallLog extends ListActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Context-menu item ids, added in onCreateContextMenu and dispatched in onContextItemSelected.
     */
    private static final int MENU_DELETE = 1;

    private static final int MENU_CALL = 2;
    private static final int MENU_SEND_MS = 3;
    private static final int MENU_NEW_CONTACT = 4;
    private static final int MENU_ADD_CONTACT = 5;

    /**
     * Id of the only options-menu item, which is why onPrepareOptionsMenu can reach it as item 0.
     */
    private static final int OPTION_MENU_CLEAR_ALL = 11;

    /**
     * One token serves both the query and the read-mark update, so a single cancelOperation in
     * startQuery drops whichever of the two is still queued.
     */
    private static final int QUERY_TOKEN = 100;

    /**
     * Values of mQueryTarget naming the visible tab; they are not handler tokens.
     */
    private static final int QUERY_CALL = 101;
    private static final int QUERY_MS = 102;

    // Log entry types stored in the firewall log provider
    static final int TYPE_CALL = 1;
    static final int TYPE_SMS_HIDE = 3;
    static final int TYPE_SMS_REFUSE = 2;

    private static final String DEFAULT_SORT_ORDER = "date DESC";

    /**
     * The number from the "data1" extra with separators stripped; null or empty means entries for
     * every number are shown.
     */
    private String mQueryNumber;
    private TextView mTextHeader;
    private TextView mTextCount;
    private Button mCallLog;
    private Button mMsLog;
    private int mQueryTarget;

    private FwlogListAdapter mListAdapter;
    private QueryHandler mQueryHandler;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.fwlog);

        findViewById(R.id.header_action).setVisibility(View.GONE);
        mTextHeader = (TextView) findViewById(R.id.main_header);
        mTextHeader.setText(R.string.firewall_log);
        mTextCount = (TextView) findViewById(R.id.sub_header);

        mCallLog = (Button) findViewById(R.id.call_log);
        mCallLog.setOnClickListener(this);
        mMsLog = (Button) findViewById(R.id.ms_log);
        mMsLog.setOnClickListener(this);

        mQueryTarget = QUERY_CALL;

        mListAdapter = new FwlogListAdapter(this);

        setListAdapter(mListAdapter);
        ((DeleteModeListView) getListView()).setDeleleModeListener(mDeleteModeListener);
        // Long presses build their menu in onCreateContextMenu below.
        getListView().setOnCreateContextMenuListener(this);
        getListView().setOnItemClickListener(this);

        mQueryHandler = new QueryHandler(this);

        mQueryNumber = null;

        Intent intent = getIntent();
        if (intent != null) {
            CharSequence number = intent.getCharSequenceExtra("data1");
            if (number != null) {
                mQueryNumber = PhoneNumberUtils
                        .stripSeparators(number.toString());
            }
        }

        // A number filter replaces the header title set above with the per-person title.
        if (!TextUtils.isEmpty(mQueryNumber)) {
            mTextHeader.setText(R.string.firewall_log_person);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Querying on every resume refreshes both the list and the read marks whenever the screen
        // comes back.
        startQuery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursor that the adapter holds.
        mListAdapter.changeCursor(null);
    }

    /**
     * Picks one of four selections from the tab and from whether a number filter is set, and uses
     * the same selection for the query and the read update. For example, the message tab filtered
     * to 12345 gives "(type=? OR type=?) AND number=?" with the arguments "3", "2" and "12345".
     */
    private void startQuery() {
        // Drops a query or update from a previous tab that has not started yet, so an older result
        // does not replace the newer one.
        mQueryHandler.cancelOperation(QUERY_TOKEN);

        ContentValues cv = new ContentValues();
        cv.put("read", "1");

        if (mQueryTarget == QUERY_CALL) {
            if (TextUtils.isEmpty(mQueryNumber)) {
                mQueryHandler.startQuery(QUERY_TOKEN, null,
                        Telephony.FirewallLog.CONTENT_URI, null, "type=?",
                        new String[] { String.valueOf(FirewallLog.TYPE_CALL) },
                        FirewallLog.DEFAULT_SORT_ORDER);

                // Marks as read exactly the rows being shown; onUpdateComplete then refreshes the
                // notification.
                mQueryHandler.startUpdate(QUERY_TOKEN, null,
                        Telephony.FirewallLog.CONTENT_URI, cv, "type=?",
                        new String[] { String.valueOf(FirewallLog.TYPE_CALL) });

            } else {
                mQueryHandler.startQuery(QUERY_TOKEN, null,
                        Telephony.FirewallLog.CONTENT_URI, null, "type=? AND number=?",
                        new String[] { String.valueOf(FirewallLog.TYPE_CALL),
                                mQueryNumber }, FirewallLog.DEFAULT_SORT_ORDER);

                mQueryHandler
                        .startUpdate(
                                QUERY_TOKEN,
                                null,
                                Telephony.FirewallLog.CONTENT_URI,
                                cv,
                                "type=? AND number=?",
                                new String[] {
                                        String.valueOf(FirewallLog.TYPE_CALL),
                                        mQueryNumber });
            }
        } else if (mQueryTarget == QUERY_MS) {
            // The message tab combines both message types in one list.
            if (TextUtils.isEmpty(mQueryNumber)) {
                mQueryHandler.startQuery(QUERY_TOKEN, null,
                        Telephony.FirewallLog.CONTENT_URI, null, "type=? OR type=?",
                        new String[] {
                                String.valueOf(FirewallLog.TYPE_SMS_HIDE),
                                String.valueOf(FirewallLog.TYPE_SMS_REFUSE) },
                        FirewallLog.DEFAULT_SORT_ORDER);

                mQueryHandler.startUpdate(QUERY_TOKEN, null,
                        Telephony.FirewallLog.CONTENT_URI, cv, "type=? OR type=?",
                        new String[] {
                                String.valueOf(FirewallLog.TYPE_SMS_HIDE),
                                String.valueOf(FirewallLog.TYPE_SMS_REFUSE) });
            } else {
                mQueryHandler
                        .startQuery(
                                QUERY_TOKEN,
                                null,
                                Telephony.FirewallLog.CONTENT_URI,
                                null,
                                "(type=? OR type=?) AND number=?",
                                new String[] {
                                        String.valueOf(FirewallLog.TYPE_SMS_HIDE),
                                        String.valueOf(FirewallLog.TYPE_SMS_REFUSE),
                                        mQueryNumber },
                                FirewallLog.DEFAULT_SORT_ORDER);

                mQueryHandler
                        .startUpdate(
                                QUERY_TOKEN,
                                null,
                                Telephony.FirewallLog.CONTENT_URI,
                                cv,
                                "(type=? OR type=?) AND number=?",
                                new String[] {
                                        String.valueOf(FirewallLog.TYPE_SMS_HIDE),
                                        String.valueOf(FirewallLog.TYPE_SMS_REFUSE),
                                        mQueryNumber });
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Restyles the buttons only when the tab actually changes, but always queries again, so
        // tapping the active tab reloads it.
        if (v == mCallLog) {
            if (mQueryTarget != QUERY_CALL) {
                mCallLog.setTextColor(Color.WHITE);
                mCallLog.setBackgroundResource(R.drawable.fwlog_bottombar_select);
                mCallLog.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.phone_p, 0, 0);

                // Dim text and the plain background mark the tab that is not selected.
                mMsLog.setTextColor(0x33ffffff);
                mMsLog.setBackgroundResource(R.drawable.fwlog_bottombar_n);
                mMsLog.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ms_n, 0, 0);

                mQueryTarget = QUERY_CALL;
            }
            startQuery();
        } else if (v == mMsLog) {
            if (mQueryTarget != QUERY_MS) {
                mCallLog.setTextColor(0x33ffffff);
                mCallLog.setBackgroundResource(R.drawable.fwlog_bottombar_n);
                mCallLog.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.phone_n, 0, 0);

                mMsLog.setTextColor(Color.WHITE);
                mMsLog.setBackgroundResource(R.drawable.fwlog_bottombar_select);
                mMsLog.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ms_p, 0, 0);

                mQueryTarget = QUERY_MS;
            }
            startQuery();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single item's title follows the tab that is active when the menu is first built.
        if (mQueryTarget == QUERY_CALL) {
            menu.add(0, OPTION_MENU_CLEAR_ALL, 0,
                    R.string.clear_all_calllog);
        } else if (mQueryTarget == QUERY_MS) {
            menu.add(0, OPTION_MENU_CLEAR_ALL, 0,
                    R.string.clear_all_mslog);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is built only once, so the title is refreshed here each time the menu opens, in
        // case the tab has switched since.
        if (mQueryTarget == QUERY_CALL) {
            menu.getItem(0).setTitle(
                    R.string.clear_all_calllog);
        } else if (mQueryTarget == QUERY_MS) {
            menu.getItem(0).setTitle(
                    R.string.clear_all_mslog);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Deletes right away, with the same tab and number selection that startQuery uses, so
            // only the rows in view are cleared; the re-query then shows the empty list.
            case OPTION_MENU_CLEAR_ALL: {
                if (mQueryTarget == QUERY_CALL) {
                    if (TextUtils.isEmpty(mQueryNumber)) {
                        getContentResolver().delete(Telephony.FirewallLog.CONTENT_URI, "type=?",
                                new String[] { String.valueOf(FirewallLog.TYPE_CALL) });
                    } else {
                        getContentResolver().delete(
                                Telephony.FirewallLog.CONTENT_URI,
                                "type=? AND number=?",
                                new String[] {
                                        String.valueOf(FirewallLog.TYPE_CALL),
                                        mQueryNumber });
                    }
                } else if (mQueryTarget == QUERY_MS) {
                    if (TextUtils.isEmpty(mQueryNumber)) {
                        getContentResolver().delete(
                                Telephony.FirewallLog.CONTENT_URI,
                                "type=? OR type=?",
                                new String[] {
                                        String.valueOf(FirewallLog.TYPE_SMS_HIDE),
                                        String.valueOf(FirewallLog.TYPE_SMS_REFUSE) });
                    } else {
                        getContentResolver().delete(
                                Telephony.FirewallLog.CONTENT_URI,
                                "(type=? OR type=?) AND number=?",
                                new String[] {
                                        String.valueOf(FirewallLog.TYPE_SMS_HIDE),
                                        String.valueOf(FirewallLog.TYPE_SMS_REFUSE),
                                        mQueryNumber });
                    }
                }

                startQuery();
            }

                return true;
        }

        // Ids other than clear-all go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, and holding the activity only weakly, so a pending callback does not keep a
     * destroyed activity alive.
     */
    private static class QueryHandler extends AsyncQueryHandler {
        protected final WeakReference<FirewallLog> mActivity;

        public QueryHandler(FirewallLog activity) {
            super(activity.getContentResolver());
            mActivity = new WeakReference<FirewallLog>(activity);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            FirewallLog activity = mActivity.get();

            // With no activity left, nobody will take the cursor, so it is closed here.
            if (activity == null || activity.isFinishing()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            } else {
                // The count is cleared first and stays empty if the query returned no cursor.
                activity.mTextCount.setText("");

                switch (token) {
                    case QUERY_TOKEN: {
                        if (cursor != null) {
                            activity.mTextCount.setText("(" + cursor.getCount() + ")");
                            // changeCursor closes the cursor it replaces; the adapter owns this
                            // one until onDestroy passes null.
                            activity.mListAdapter.changeCursor(cursor);
                        }
                    }

                    break;
                }
            }
        }

        /** The read marks are in, so the ongoing notification counts what is still unread. */
        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            FirewallLog activity = mActivity.get();
            if (activity != null) {
                FirewallSettings.updateNotification(activity);
            }
        }
    }

    /**
     * View holder stored as the row view's tag by newView. Besides the text views it keeps the
     * bound row's id and reason, so onDelete and onItemClick can act on the entry without the
     * cursor.
     */
    private static final class ListViews {
        public final TextView name;
        public final TextView number;

        public final TextView call_date;
        public final TextView call_duration;
        public final TextView call_location;

        public final TextView ms_date;
        public final TextView ms_body;
        public final TextView ms_location;

        public long _id;
        public int reason;

        public ListViews(View view) {
            number = (TextView) view.findViewById(R.id.number);
            name = (TextView) view.findViewById(R.id.name);

            ms_location = (TextView) view.findViewById(R.id.ms_location);
            ms_date = (TextView) view.findViewById(R.id.ms_date);
            ms_body = (TextView) view.findViewById(R.id.ms_body);

            call_date = (TextView) view.findViewById(R.id.call_date);
            call_duration = (TextView) view
                    .findViewById(R.id.call_duration);
            call_location = (TextView) view.findViewById(R.id.call_location);
        }

        /**
         * Hides every field, so that each bind shows only the fields for its entry type and
         * nothing is left over from the entry a recycled view last showed.
         */
        public void setGone() {
            number.setVisibility(View.GONE);
            name.setVisibility(View.GONE);
            ms_location.setVisibility(View.GONE);
            ms_date.setVisibility(View.GONE);
            ms_body.setVisibility(View.GONE);
            call_date.setVisibility(View.GONE);
            call_duration.setVisibility(View.GONE);
            call_location.setVisibility(View.GONE);
        }
    }

    private final class FwlogListAdapter extends ResourceCursorAdapter {
        public FwlogListAdapter(Context context) {
            // Starts with no cursor and no auto-requery; rows appear once onQueryComplete supplies
            // a cursor.
            super(context, R.layout.fw_listitem, null, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ListViews views = (ListViews) view.getTag();
            views.setGone();

            // The query passes a null projection, so these indexes follow the provider's column
            // order: 0 id, 1 number, 2 date, 3 type, 4 reason, 5 data1.
            // Set first, so that a blank row too acts on its own entry when tapped or swiped.
            views._id = cursor.getLong(0);
            views.reason = cursor.getInt(4);

            String number = cursor.getString(1);
            // An entry with no number, or of an unknown type below, stays a blank row because
            // setGone already hid every field.
            if (TextUtils.isEmpty(number)) {
                return;
            }

            int type = cursor.getInt(3);
            if (type != FirewallLog.TYPE_CALL && type != FirewallLog.TYPE_SMS_HIDE
                    && type != FirewallLog.TYPE_SMS_REFUSE) {
                return;
            }

            // A contact name, when found, is shown instead of the number. Otherwise the number is
            // shown, along with any location text for it, placed in the call or message location
            // field according to the type.
            String name = queryNameFromNumber(number);
            if (TextUtils.isEmpty(name)) {
                setTextView(views.number, number);
                CharSequence locationStr = android.telecom.CallerInfo.getGeoDescription(
                        mContext, number);
                if (!TextUtils.isEmpty(locationStr)) {
                    if (type == FirewallLog.TYPE_CALL) {
                        setTextView(views.call_location, locationStr);
                    } else {
                        setTextView(views.ms_location, locationStr);
                    }
                }
            } else {
                setTextView(views.name, name);
            }

            long date = cursor.getLong(2);
            CharSequence readableDate = DateUtils.getRelativeTimeSpanString(mContext, date, false);

            if (type == FirewallLog.TYPE_CALL) {
                setTextView(views.call_date, readableDate);
            } else {
                setTextView(views.ms_date, readableDate);
            }

            // For calls, data1 holds a duration in milliseconds, and an empty value counts as 0.
            // For messages it holds the body text, shown as an empty string when missing.
            String data1 = cursor.getString(5);
            if (type == FirewallLog.TYPE_CALL) {
                long duration = 0;
                if (!TextUtils.isEmpty(data1)) {
                    duration = Long.parseLong(data1);
                }
                // For example, data1 "23000" becomes 23 seconds, and 23 / 5 + 1 gives 5 rings.
                setTextView(views.call_duration, formatRingDuration(mContext, duration / 1000));
            } else {
                if (TextUtils.isEmpty(data1)) {
                    data1 = "";
                }
                setTextView(views.ms_body, data1);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The holder is created once for each inflated view and reused every time the view is
            // rebound.
            View view = super.newView(context, cursor, parent);

            final ListViews views = new ListViews(view);
            view.setTag(views);

            return view;
        }

        /**
         * Makes visible again a field that setGone hid, before setting its text.
         */
        private void setTextView(TextView tv, CharSequence text) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        }

        /**
         * Integer division gives the count; for example, 0 to 4 seconds yield 1 ring and 5 seconds
         * yield 2.
         */
        private String formatRingDuration(Context context, long durationInSeconds) {
            // Approximate number of rings, counting one ring per five seconds.
            long ring_cnt = (durationInSeconds / 5) + 1;

            // Framework string resource
            return context.getString(17040287, ring_cnt);
        }
    }

    /**
     * onPreDelete allows deletion only for a real list position. onDelete removes the entry whose
     * id bindView stored in the row's holder, then queries again so the list matches.
     */
    private final DeleteModeListener mDeleteModeListener = new DeleteModeListener() {
        @Override
        public boolean onPreDelete(View itemView, int position, long id) {
            return position >= 0;
        }

        @Override
        public boolean onDelete(View itemView, int position, long id) {
            ListViews views = (ListViews) itemView.getTag();
            getContentResolver().delete(
                    Uri.withAppendedPath(Telephony.FirewallLog.CONTENT_URI,
                            String.valueOf(views._id)), null,
                    null);
            startQuery();
            return true;
        }
    };

    /**
     * Looks up contacts matching the number through PhoneLookup and returns the first match's
     * display name. It returns null when nothing matches or no cursor comes back, and it closes
     * the cursor before returning.
     */
    private String queryNameFromNumber(String number) {
        Cursor cursor = getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        number),
                new String[] {
                    ContactsContract.PhoneLookup.DISPLAY_NAME
                }, null, null, null);

        String name = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }

        // The adapter returns its own cursor moved to the pressed row, so it must not be closed
        // here; column 1 is the number.
        Cursor cursor = (Cursor) mListAdapter.getItem(menuInfo.position);
        String number = cursor.getString(1);

        Intent intent;
        switch (item.getItemId()) {
            case MENU_DELETE: {
                // Deletes the single entry through its id appended to the provider URI, then
                // queries again.
                String id = String.valueOf(cursor.getLong(0));
                getContentResolver().delete(
                        Uri.withAppendedPath(Telephony.FirewallLog.CONTENT_URI, id), null, null);
                startQuery();

                return true;
            }

            case MENU_CALL: {
                intent = new Intent(Intent.ACTION_CALL_PRIVILEGED,
                        Uri.fromParts("tel", number, null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                return true;
            }

            case MENU_SEND_MS: {
                intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("smsto", number, null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                return true;
            }

            case MENU_NEW_CONTACT: {
                // Opens a new contact with the number prefilled; MENU_ADD_CONTACT below instead
                // lets the user pick an existing contact or create one, again with the number
                // prefilled.
                intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                intent.putExtra("phone", number);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
                return true;

            case MENU_ADD_CONTACT: {
                intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(ContactsContract.RawContacts.CONTENT_ITEM_TYPE);
                intent.putExtra("phone", number);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }

        // The call item's title includes the number. The two contact items appear only when no
        // contact already has that number, and delete is always added last.
        Cursor cursor = (Cursor) mListAdapter.getItem(info.position);
        String number = cursor.getString(1);
        String name = queryNameFromNumber(number);
        menu.add(0, MENU_CALL, 0,
                getString(R.string.context_call, number));
        menu.add(0, MENU_SEND_MS, 0, R.string.context_ms);
        if (TextUtils.isEmpty(name)) {
            menu.add(0, MENU_NEW_CONTACT, 0,
                    R.string.context_new_contact);
            menu.add(0, MENU_ADD_CONTACT, 0,
                    R.string.context_add_contact);
        }
        // Framework string resource
        menu.add(0, MENU_DELETE, 0, 17040080);
    }

    @Override
    public void onItemClick(AdapterView<?> l, View view, int position, long id) {
        // The reason comes from the holder filled by bindView; the message body is read back from
        // that row's ms_body view.
        ListViews views = (ListViews) view.getTag();

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(view.getContext());
        alertBuilder.setTitle(R.string.firewall_log_detail);

        StringBuilder msgString = new StringBuilder();
        // Reason codes of the logged entry
        switch (views.reason) {
            case 1:
            case 257: {
                msgString.append(getString(R.string.firewall_action)).append(":")
                        .append(getString(R.string.act_hangup_call));

                break;
            }

            case 2:
            case 258: {
                msgString.append(getString(R.string.firewall_action)).append(":")
                        .append(getString(R.string.act_mute_call));

                break;
            }

            case 3:
            case 5:
            case 259:
            case 261: {
                msgString.append(getString(R.string.firewall_action)).append(":")
                        .append(getString(R.string.act_mute_ms));
                msgString.append("\n\n").append(getString(R.string.ms_body))
                        .append(":").append("\n").append(views.ms_body.getText());

                break;
            }

            case 4:
            case 6:
            case 260:
            case 262: {
                msgString.append(getString(R.string.firewall_action)).append(":")
                        .append(getString(R.string.act_del_ms));
                msgString.append("\n\n").append(getString(R.string.ms_body))
                        .append(":").append("\n").append(views.ms_body.getText());

                break;
            }
        }

        // A reason outside the listed codes leaves the text empty, so no dialog is shown.
        if (msgString.length() > 0) {
            alertBuilder.setMessage(msgString.toString());
            alertBuilder.create().show();
        }
    }
}
