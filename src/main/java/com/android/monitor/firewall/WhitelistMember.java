/*
 * Lists whitelist phone numbers from the telephony whitelist provider, showing a contact name
 * beside each number that has a match. Each change, whether adding numbers returned by a phone
 * picker, deleting one through the list's delete mode or context menu, or clearing all, goes
 * straight to the content resolver and is followed by startQuery. startQuery reloads
 * asynchronously through QueryHandler, which on completion sets the count header and swaps the
 * cursor into the adapter. The adapter's bindView then looks up a display name for each row. Rows
 * are keyed by the number itself, which is appended to the whitelist URI for inserts and deletes.
 */
package com.android.monitor.firewall;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DeleteModeListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.monitor.R;

import java.lang.ref.WeakReference;

/**
 * Whitelist member activity.
 * 
 */
public class WhitelistMember extends ListActivity implements View.OnClickListener {

    private View mAddMember;

    private TextView mTextCount;

    private WhitelistMemberListAdapter mListAdapter;

    private QueryHandler mQueryHandler;

    /**
     * onPreDelete lets deletion go ahead only for real rows, at position 0 or above.
     */
    private final DeleteModeListView.DeleteModeListener mDeleteModeListener = new DeleteModeListView.DeleteModeListener() {

        public boolean onPreDelete(View v, int position, long id) {
            return position >= 0;
        }

        public boolean onDelete(View v, int position, long id) {
            // The number comes from column 0 of the row's cursor, as in the context menu, since
            // the shown text is in parentheses under a contact name. It is appended to the
            // whitelist URI, and the list is queried again afterwards.
            String phoneNumber = ((Cursor) mListAdapter.getItem(position)).getString(0);

            getContentResolver().delete(
                    Uri.withAppendedPath(Telephony.Whitelist.CONTENT_URI,
                            phoneNumber), null, null);
            startQuery();

            return true;
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.memberlist);

        mAddMember = findViewById(R.id.header_action);
        mAddMember.setOnClickListener(this);

        mTextCount = (TextView) findViewById(R.id.sub_header);

        mListAdapter = new WhitelistMemberListAdapter(this);
        setListAdapter(mListAdapter);
        ((DeleteModeListView) getListView()).setDeleleModeListener(mDeleteModeListener);
        getListView().setOnCreateContextMenuListener(this); // for getMenuInfo

        // The handler holds the activity weakly, so results arriving for a finished activity are
        // closed instead of applied.
        mQueryHandler = new QueryHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume, so the list reflects changes made while the activity was
        // hidden.
        startQuery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursor that the adapter holds.
        mListAdapter.changeCursor(null);
    }

    private void startQuery() {
        // Cancelling a pending query with the same token first means only the latest request
        // delivers a cursor, so a stale result is not applied last.
        mQueryHandler.cancelOperation(QUERY_TOKEN);

        mQueryHandler.startQuery(QUERY_TOKEN, null, Telephony.Whitelist.CONTENT_URI, null, null,
                null, null);
    }

    public void onClick(View v) {
        if (v == mAddMember) {
            startAddMemberIntent();
        }
    }

    private void startAddMemberIntent() {
        final Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("vnd.android.cursor.dir/phone_v2");
        // Request code 1 is the only one onActivityResult handles.
        startActivityForResult(pickIntent, 1);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no result data nothing is inserted and the list is not requeried.
        if (data == null)
            return;

        switch (requestCode) {
            case 1: {
                // Each number in the "numbers" extra is inserted with _id set to the number and
                // the number appended to the URI; for example two numbers give two inserts
                // followed by one requery.
                String[] numbers = data.getStringArrayExtra("numbers");
                if (numbers != null) {
                    ContentValues values = new ContentValues();
                    for (String number : numbers) {
                        values.put("_id", number);
                        getContentResolver().insert(
                                Uri.withAppendedPath(Telephony.Whitelist.CONTENT_URI,
                                        number), values);
                        // Cleared between inserts so the reused ContentValues carries one number
                        // at a time.
                        values.clear();
                    }
                    startQuery();
                }
            }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;

        AdapterView.AdapterContextMenuInfo menuInfo;
        // The menu info may not be an AdapterContextMenuInfo; a failed cast returns false so the
        // item is left unhandled.
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return processed;
        }

        // The adapter's item at a position is its cursor moved to that row, so column 0 holds that
        // row's number.
        Cursor c = (Cursor) mListAdapter.getItem(menuInfo.position);

        switch (item.getItemId()) {
            case MENU_REMOVE_FROM_WHITELIST:
                String phoneNumber = c.getString(0);
                getContentResolver().delete(
                        Uri.withAppendedPath(Telephony.Whitelist.CONTENT_URI,
                                phoneNumber), null, null);
                startQuery();
                processed = true;
                break;

            default:
                processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        // The only context item; onContextItemSelected handles it by deleting that row's number.
        menu.add(0, MENU_REMOVE_FROM_WHITELIST, 0, R.string.remove);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ADD_MEMBER, 0, R.string.add_member);
        menu.add(0, MENU_CLEAR_ALL, 0, R.string.clear_all);
        menu.add(0, MENU_VIEW_FIREWALL_LOG, 0, R.string.view_firewall_log);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case MENU_ADD_MEMBER:
                startAddMemberIntent();
                processed = true;
                break;

            case MENU_CLEAR_ALL:
                // A null selection deletes every whitelist row.
                getContentResolver().delete(Telephony.Whitelist.CONTENT_URI, null, null);
                startQuery();
                processed = true;
                break;

            case MENU_VIEW_FIREWALL_LOG:
                startActivity(new Intent(this, FirewallLog.class));
                processed = true;
                break;

            default:
                processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * QUERY_TOKEN must match the case in QueryHandler.onQueryComplete; results with any other
     * token are ignored.
     */
    private static final int QUERY_TOKEN = 11;

    private static final int MENU_REMOVE_FROM_WHITELIST = 1;

    private static final int MENU_ADD_MEMBER = 11;

    private static final int MENU_CLEAR_ALL = 12;

    private static final int MENU_VIEW_FIREWALL_LOG = 13;

    /**
     * View holder for one row, built once per new view and stored in its tag.
     */
    private static final class ListViews {
        public final TextView whitelistName;

        public final TextView whitelistNumber;

        public ListViews(View v) {
            whitelistName = (TextView) v.findViewById(R.id.name);
            whitelistNumber = (TextView) v.findViewById(R.id.number);
        }
    }

    private final class WhitelistMemberListAdapter extends ResourceCursorAdapter {

        public WhitelistMemberListAdapter(Context ctx) {
            // Starts with no cursor and autoRequery off; the cursor arrives later from
            // QueryHandler through changeCursor.
            super(ctx, R.layout.whitelist_listitem, null, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ListViews views = (ListViews) view.getTag();

            // Column 0 of the whitelist cursor is the number, the same column used for deletes.
            String number = cursor.getString(0);
            String name = null;

            // Runs one PhoneLookup query per bound row; the first match's display name is used,
            // and a null cursor or no match leaves the name null.
            Cursor c = getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            number),
                    new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        name = c.getString(0);
                    }
                } finally {
                    c.close();
                }
            }

            // Without a name only the bare number shows; with one, the name line is visible and
            // the number shows in parentheses beneath it.
            if (TextUtils.isEmpty(name)) {
                views.whitelistName.setVisibility(View.GONE);
                views.whitelistNumber.setText(number);
            } else {
                views.whitelistName.setVisibility(View.VISIBLE);
                views.whitelistName.setText(name);
                views.whitelistNumber.setText("(" + number + ")");
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            // The holder is cached in the view tag; bindView relies on it being present.
            view.setTag(new ListViews(view));
            return view;
        }
    }

    private static class QueryHandler extends AsyncQueryHandler {
        protected final WeakReference<WhitelistMember> mActivity;

        public QueryHandler(WhitelistMember whitelistMember) {
            super(whitelistMember.getContentResolver());
            mActivity = new WeakReference<WhitelistMember>(whitelistMember);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // The count text is cleared whenever the activity still exists, before the finishing
            // check, so a null cursor leaves it empty.
            WhitelistMember activity = mActivity.get();
            if (activity != null) {
                activity.mTextCount.setText("");
            }

            // Results for a collected or finishing activity are closed here since no adapter will
            // take them over.
            if (activity == null || activity.isFinishing()) { // don't care
                if (cursor != null)
                    cursor.close();
                return;
            }

            switch (token) {
                case QUERY_TOKEN:
                    // changeCursor closes the adapter's previous cursor; the header shows the row
                    // total, for example "(3)" for three numbers.
                    if (cursor != null) {
                        activity.mTextCount.setText("(" + cursor.getCount() + ")");
                        activity.mListAdapter.changeCursor(cursor);
                    }
                    break;
            }
        }
    }
}
