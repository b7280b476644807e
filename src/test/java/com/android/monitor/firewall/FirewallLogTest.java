/*
 * Drives the firewall log screen under Robolectric against log rows it inserts itself: type 1 rows
 * appear on the call tab, while types 2 and 3 both appear on the SMS tab. Each test opens
 * FirewallLog, then uses waitFor to poll until the count in the sub-header and the laid-out list
 * rows agree, because rows load after the activity is set up. Row text, detail dialogs and the
 * unread counts in the provider are then checked after tab switches, swipes, menu picks and a
 * number filter passed in the intent.
 */
package com.android.monitor.firewall;

import static com.android.monitor.Screens.await;
import static com.android.monitor.Screens.contextItem;
import static com.android.monitor.Screens.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.monitor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class FirewallLogTest {
    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * One fixed time for the whole test, so every age given to log gives a known order: a smaller
     * age is a newer entry and is listed first.
     */
    private final long mNow = System.currentTimeMillis();

    /**
     * Inserts one log entry dated age milliseconds before mNow; type picks the tab, reason picks
     * the action line of the detail dialog, and data1 is the message body shown for SMS rows.
     */
    private void log(String number, int type, int reason, String data1, long age) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("date", mNow - age);
        values.put("type", type);
        values.put("reason", reason);
        values.put("data1", data1);
        mResolver.insert(Telephony.FirewallLog.CONTENT_URI, values);
    }

    /**
     * Two calls (5550199 at age 1000, Alice's 5550100 at 3000) and three SMS-tab rows: hello
     * (500), buy now (2000), odd (4000). Alice is added as a contact first so that her call row
     * shows a name.
     */
    @Before
    public void boot() {
        Phone.boot();
        WhitelistMemberTest.contact(mResolver, "5550100", "Alice");
        log("5550100", 1, 1, "12000", 3000);
        log("5550199", 1, 2, null, 1000);
        log("5550199", 2, 4, "buy now", 2000);
        log("6502530000", 3, 3, "hello", 500);
        log("5550177", 3, 9, "odd", 4000);
    }

    /**
     * The caller's selection is wrapped in parentheses so that an OR inside it stays bound within
     * read=0 AND (...).
     */
    private int unread(String selection) {
        Cursor c = mResolver.query(Telephony.FirewallLog.CONTENT_URI, null,
                "read=0 AND (" + selection + ")", null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * A view that is not VISIBLE counts as absent and gives null, so assertNull means the row
     * hides that field.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Compares dialogs by identity: if the click leaves the latest dialog unchanged, no dialog
     * opened and null is returned.
     */
    private static String details(FirewallLog log, int position) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(log.getListView()).performItemClick(position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == before ? null : shadowOf(dialog).getMessage().toString();
    }

    private static FirewallLog open(Intent intent) throws Exception {
        // setup() runs create, start and resume; waitFor then holds only for the adapter's count
        // so far, so callers wait again for the count they expect.
        FirewallLog log = Robolectric.buildActivity(FirewallLog.class, intent).setup().get();
        waitFor(log, log.getListView().getCount());
        return log;
    }

    /**
     * Both the "(n)" sub-header and the number of child views must match, so no row is read before
     * it is laid out.
     */
    private static void waitFor(FirewallLog log, int rows) throws Exception {
        TextView count = log.findViewById(R.id.sub_header);
        await(() -> ("(" + rows + ")").contentEquals(count.getText())
                && log.getListView().getChildCount() == rows);
    }

    @Test
    public void tabsListTheirEntriesNewestFirstMarkReadAndShowDetails() throws Exception {
        // The call tab opens first, and showing it marks its two rows read, while the three
        // SMS-tab rows stay unread.
        FirewallLog log = open(new Intent());
        waitFor(log, 2);
        ListView list = log.getListView();
        assertEquals("5550199", text(list.getChildAt(0), R.id.number));
        assertNull(text(list.getChildAt(0), R.id.name));
        assertEquals("Alice", text(list.getChildAt(1), R.id.name));
        assertNull(text(list.getChildAt(1), R.id.number));
        assertEquals(0, unread("type=1"));
        assertEquals(3, unread("type=2 OR type=3"));
        // For calls, reason 2 gives muted and reason 1 gives hung up.
        assertEquals("Action:Muted the call", details(log, 0));
        assertEquals("Action:Hung up the call", details(log, 1));

        // Opening the SMS tab marks its rows read; odd's reason 9 opens no dialog.
        log.findViewById(R.id.ms_log).performClick();
        waitFor(log, 3);
        assertEquals(0, unread("type=2 OR type=3"));
        assertEquals("hello", text(list.getChildAt(0), R.id.ms_body));
        assertEquals("Mountain View, CA", text(list.getChildAt(0), R.id.ms_location));
        assertEquals("Action:Muted the SMS\n\nMessage:\nhello", details(log, 0));
        assertEquals("Action:Deleted the SMS\n\nMessage:\nbuy now", details(log, 1));
        assertNull(details(log, 2));

        // The swipe deletes hello, and menu item 11 then clears the rest of this tab only; the
        // call tab still lists two rows.
        swipe(list, 0);
        waitFor(log, 2);
        log.onOptionsItemSelected(new RoboMenuItem(11));
        waitFor(log, 0);
        log.findViewById(R.id.call_log).performClick();
        waitFor(log, 2);
    }

    @Test
    public void readingTheTabsClearsTheNotificationCounts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Option 5 is the whitelist-only mode named in the notice. The notice counts unread rows:
        // calls fall to 0 when the default call tab opens, and SMS fall to 0 once that tab is
        // read.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("firewall_option", 5).commit();
        FirewallSettings.updateNotification(context);
        FirewallLog log = open(new Intent());
        await(() -> "Accept the whitelist only: 0 blocked calls, 3 blocked SMS".equals(notice()));
        log.findViewById(R.id.ms_log).performClick();
        await(() -> "Accept the whitelist only: 0 blocked calls, 0 blocked SMS".equals(notice()));
    }

    /**
     * Content text of the firewall notification posted under id 798.
     */
    private static String notice() {
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(798);
        return shadowOf(notification).getContentText().toString();
    }

    @Test
    public void blankRowOfAPrivateCallerActsOnItsOwnEntry() throws Exception {
        // An entry with an empty number becomes the newest call (age 100).
        log("", 1, 2, null, 100);
        FirewallLog log = open(new Intent());
        waitFor(log, 3);
        // Switching to SMS and back reloads the call tab, which still lists all three calls.
        log.findViewById(R.id.ms_log).performClick();
        waitFor(log, 3);
        log.findViewById(R.id.call_log).performClick();
        waitFor(log, 3);
        // The blank number is hidden, and swiping that row removes only its own entry, leaving
        // 5550199 on top.
        assertNull(text(log.getListView().getChildAt(0), R.id.number));
        assertEquals("Action:Muted the call", details(log, 0));
        swipe(log.getListView(), 0);
        waitFor(log, 2);
        assertEquals("5550199", text(log.getListView().getChildAt(0), R.id.number));
    }

    @Test
    public void privateCallerMatchesNoContact() throws Exception {
        // A private caller gets the same five items as an unknown number, where a contact row gets
        // three.
        log("", 1, 2, null, 100);
        FirewallLog log = open(new Intent());
        waitFor(log, 3);
        ContextMenuBuilder menu = new ContextMenuBuilder(log);
        log.onCreateContextMenu(menu, log.getListView(), contextItem(0, 0).getMenuInfo());
        assertEquals(5, menu.size());
    }

    @Test
    public void numberFilterNarrowsTheListAndClearAll() throws Exception {
        // The filter is written with a dash, yet it matches the entries stored as 5550199: one
        // call and one SMS.
        FirewallLog log = open(new Intent().putExtra("data1", "555-0199"));
        waitFor(log, 1);
        assertEquals("Firewall log of this number",
                ((TextView) log.findViewById(R.id.main_header)).getText().toString());
        // Clear all deletes only the filtered call; Alice's call was never shown, so it stays the
        // one unread call.
        log.onOptionsItemSelected(new RoboMenuItem(11));
        waitFor(log, 0);
        log.findViewById(R.id.ms_log).performClick();
        waitFor(log, 1);
        assertEquals(1, unread("type=1"));
    }

    @Test
    public void contextMenuCallsTextsAddsContactsAndDeletes() throws Exception {
        FirewallLog log = open(new Intent());
        waitFor(log, 2);
        // Row 1 is Alice, a contact, and gets 3 items; row 0 is 5550199 with no contact and gets
        // 5, the first titled with the number.
        ContextMenuBuilder menu = new ContextMenuBuilder(log);
        log.onCreateContextMenu(menu, log.getListView(), contextItem(0, 1).getMenuInfo());
        assertEquals(3, menu.size());
        menu = new ContextMenuBuilder(log);
        log.onCreateContextMenu(menu, log.getListView(), contextItem(0, 0).getMenuInfo());
        assertEquals(5, menu.size());
        assertEquals("Call 5550199", menu.getItem(0).getTitle().toString());

        // Items 2 to 5 map in order to these actions; the first two carry the number in the data
        // URI, and the insert actions carry it in the phone extra.
        String[] actions = { Intent.ACTION_CALL_PRIVILEGED, Intent.ACTION_SENDTO,
                Intent.ACTION_INSERT, Intent.ACTION_INSERT_OR_EDIT };
        for (int i = 0; i < actions.length; i++) {
            log.onContextItemSelected(contextItem(i + 2, 0));
            Intent intent = shadowOf(log).getNextStartedActivity();
            assertEquals(actions[i], intent.getAction());
            assertTrue(i < 2 ? intent.getDataString().endsWith(":5550199")
                    : "5550199".equals(intent.getStringExtra("phone")));
        }
        // Item 1 deletes row 0, leaving Alice's call.
        log.onContextItemSelected(contextItem(1, 0));
        waitFor(log, 1);
        assertEquals("Alice", text(log.getListView().getChildAt(0), R.id.name));
    }
}
