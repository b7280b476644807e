package com.android.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What a user does on the screens under test, and waiting for the app's worker threads. */
public final class Screens {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Idles the main looper until the condition holds, as worker threads post their results. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    public static void click(PreferenceActivity screen, String key) {
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        idle();
    }

    /** Types the text into the preference's dialog and presses OK. */
    public static void enter(PreferenceActivity screen, String key, String text) {
        EditTextPreference preference = (EditTextPreference) screen.findPreference(key);
        preference.performClick(screen.getPreferenceScreen());
        preference.getEditText().setText(text);
        press(DialogInterface.BUTTON_POSITIVE, (AlertDialog) preference.getDialog());
    }

    public static void press(int button, AlertDialog dialog) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** The activity that the screen started, checked to be of the given class, set up. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
