/*
 * Checks the whitelist member screen against members and contact names inserted through the
 * content resolver. The list is checked after numbers are picked, after a delete by menu and by
 * swipe, and after clear all.
 */
package com.android.monitor.firewall;

import static com.android.monitor.Screens.await;
import static com.android.monitor.Screens.contextItem;
import static com.android.monitor.Screens.next;
import static com.android.monitor.Screens.swipe;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.monitor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class WhitelistMemberTest {
    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Gives a number a contact name so lookups by number find it; FirewallLogTest uses it too.
     */
    static void contact(ContentResolver resolver, String number, String name) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("display_name", name);
        resolver.insert(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, values);
    }

    /**
     * Adds number to the whitelist, using it as both the URI path and the _id.
     */
    private void member(String number) {
        ContentValues values = new ContentValues();
        values.put("_id", number);
        mResolver.insert(Uri.withAppendedPath(Telephony.Whitelist.CONTENT_URI, number), values);
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void membersAreListedAddedRemovedAndCleared() throws Exception {
        Phone.boot();
        contact(mResolver, "5550100", "Alice");
        contact(mResolver, "5550123", "Bob");
        member("5550100");
        member("5550199");
        WhitelistMember members = Robolectric.setupActivity(WhitelistMember.class);
        TextView count = members.findViewById(R.id.sub_header);
        ListView list = members.getListView();
        // A member with a contact shows the name with the number in parentheses; a member without
        // one shows only the bare number.
        await(() -> "(2)".contentEquals(count.getText()) && list.getChildCount() == 2);
        assertEquals("Alice", text(list.getChildAt(0), R.id.name));
        assertEquals("(5550100)", text(list.getChildAt(0), R.id.number));
        assertEquals(null, text(list.getChildAt(1), R.id.name));
        assertEquals("5550199", text(list.getChildAt(1), R.id.number));

        // The header action starts a pick for result, and the numbers extra of the result adds
        // both numbers at once.
        members.findViewById(R.id.header_action).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(members).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(members).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("numbers", new String[] { "5550123", "5550177" }));
        await(() -> "(4)".contentEquals(count.getText()) && list.getChildCount() == 4);

        // Item 1 deletes row 0 (Alice). The rows keep the order they were added in, so Bob's
        // 5550123 follows 5550199.
        members.onContextItemSelected(contextItem(1, 0));
        await(() -> "(3)".contentEquals(count.getText()) && list.getChildCount() == 3);
        assertEquals("5550199", text(list.getChildAt(0), R.id.number));
        assertEquals("Bob", text(list.getChildAt(1), R.id.name));

        swipe(list, 1);
        await(() -> "(2)".contentEquals(count.getText()) && list.getChildCount() == 2);
        assertEquals("5550177", text(list.getChildAt(1), R.id.number));

        // Item 12 clears all members, and item 13 opens FirewallLog.
        members.onOptionsItemSelected(new RoboMenuItem(12));
        await(() -> "(0)".contentEquals(count.getText()));
        members.onOptionsItemSelected(new RoboMenuItem(13));
        next(members, FirewallLog.class);
    }
}
