/*
 * Helpers that act as a user on the screens under test (clicks, typed text, dialog buttons,
 * swipes, context menu picks) and that wait for the app's worker threads. Each action idles the
 * main looper afterwards, so handlers and posted results run before the next assertion.
 * killTrafficService replaces the traffic binder with one that always fails, and next picks up the
 * activity a screen started.
 */
package com.android.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.app.ITraffic;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What a user does on the screens under test, and waiting for the app's worker threads. */
public final class Screens {

    public static void idle() {
        // This runs the messages already posted, plus the delayed ones due within the next 20 ms
        // of the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Idles the main looper until the condition holds, as worker threads post their results. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // There are at most 1000 rounds of 10 ms of real sleep, about 10 s. If the condition still
        // fails after that, the assertion below fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    public static void click(PreferenceActivity screen, String key) {
        // Clicks go through the preference screen, which runs the preference's click handling.
        // Idling then lets the resulting work run.
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        idle();
    }

    /** Types the text into the preference's dialog and presses OK. */
    public static void enter(PreferenceActivity screen, String key, String text) {
        EditTextPreference preference = (EditTextPreference) screen.findPreference(key);
        // The click opens the dialog, and getDialog returns null until that happens.
        preference.performClick(screen.getPreferenceScreen());
        preference.getEditText().setText(text);
        press(DialogInterface.BUTTON_POSITIVE, (AlertDialog) preference.getDialog());
    }

    public static void press(int button, AlertDialog dialog) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** The traffic service's process has died: each call to it fails. */
    public static void killTrafficService() {
        // The proxy replaces the "traffic" binder so that every method throws DeadObjectException,
        // the RemoteException a dead process gives.
        ShadowServiceManager.addBinderService("traffic", ITraffic.class,
                (ITraffic) Proxy.newProxyInstance(ITraffic.class.getClassLoader(),
                        new Class<?>[] { ITraffic.class }, (proxy, method, args) -> {
                            throw new DeadObjectException();
                        }));
    }

    /** A finger swipes from the left edge to the right over the row at the position. */
    public static void swipe(ListView list, int position) {
        // getChildAt counts only the visible children, so the adapter position is shifted by the
        // first visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The touch goes down 2 px from the left edge at the middle of the row, then up 2 px from
        // the right edge 80 ms later at the same height, with no move events in between.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP,
                list.getWidth() - 2, y, 0));
    }

    /** A context menu item chosen on the list row at the position. */
    public static MenuItem contextItem(int id, int position) {
        // The target view is null and the id is 0, so only the position carries meaning.
        final AdapterView.AdapterContextMenuInfo info =
                new AdapterView.AdapterContextMenuInfo(null, position, 0);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** The activity that the screen started, checked to be of the given class, set up. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Reading the next started activity removes it from the shadow's queue. Building the
        // activity from that same intent keeps its extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
