/*
 * Stand-in for the phone's providers, in one SQLite database: the firewall log
 * (_id, number, date, type, reason, data1, read), the whitelist (_id is the number), the
 * per-app SMS summary (uid, amount, type, date) and the contacts' lookup by number.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class PhoneProvider extends ContentProvider {
    private static final int FIREWALL_LOG = 1, FIREWALL_LOG_ID = 2, WHITELIST = 3,
            WHITELIST_NUMBER = 4, SMS_SUMMARY = 5, PHONE_LOOKUP = 6, PHONE_LOOKUP_NUMBER = 7;
    private static final String[] TABLES = { null, "firewall_log", "firewall_log", "whitelist",
            "whitelist", "sms_summary", "contacts", "contacts" };
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("telephony", "firewall_log", FIREWALL_LOG);
        MATCHER.addURI("telephony", "firewall_log/#", FIREWALL_LOG_ID);
        MATCHER.addURI("telephony", "whitelist", WHITELIST);
        MATCHER.addURI("telephony", "whitelist/*", WHITELIST_NUMBER);
        MATCHER.addURI("traffic", "sms_summary", SMS_SUMMARY);
        MATCHER.addURI("com.android.contacts", "phone_lookup", PHONE_LOOKUP);
        MATCHER.addURI("com.android.contacts", "phone_lookup/*", PHONE_LOOKUP_NUMBER);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "phone.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE firewall_log (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " number TEXT, date INTEGER, type INTEGER, reason INTEGER, data1 TEXT,"
                        + " read INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE whitelist (_id TEXT PRIMARY KEY)");
                db.execSQL("CREATE TABLE sms_summary (uid INTEGER, amount INTEGER, type INTEGER,"
                        + " date INTEGER)");
                // Only number and display_name exist here, so a phone_lookup projection naming
                // other columns, such as _id, fails with an SQLite error, whereas the contacts
                // provider supplies them.
                db.execSQL("CREATE TABLE contacts (number TEXT, display_name TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return match;
    }

    /** Narrows the selection to the row named by the URI's last segment, if it names one. */
    private static String where(int match, String selection) {
        String column = match == FIREWALL_LOG_ID || match == WHITELIST_NUMBER ? "_id"
                : match == PHONE_LOOKUP_NUMBER ? "number" : null;
        if (match == PHONE_LOOKUP)
            return "0"; // a lookup of an empty number matches no contact
        if (column == null)
            return selection;
        return column + "=?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] args(int match, Uri uri, String[] selectionArgs) {
        if (match != FIREWALL_LOG_ID && match != WHITELIST_NUMBER && match != PHONE_LOOKUP_NUMBER)
            return selectionArgs;
        String key = uri.getLastPathSegment();
        if (match == PHONE_LOOKUP_NUMBER)
            key = PhoneNumberUtils.stripSeparators(key); // a contact is found by its digits
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[n + 1];
        all[0] = key;
        if (n > 0)
            System.arraycopy(selectionArgs, 0, all, 1, n);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        return mHelper.getReadableDatabase().query(TABLES[match], projection,
                where(match, selection), args(match, uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match == WHITELIST || match == WHITELIST_NUMBER)
            values.put("_id", PhoneNumberUtils.stripSeparators(values.getAsString("_id")));
        long id = mHelper.getWritableDatabase().insertWithOnConflict(TABLES[match], null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        return mHelper.getWritableDatabase().update(TABLES[match], values,
                where(match, selection), args(match, uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        return mHelper.getWritableDatabase().delete(TABLES[match], where(match, selection),
                args(match, uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
