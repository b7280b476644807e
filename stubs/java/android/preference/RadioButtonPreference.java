/*
 * Stand-in for the phone maker's platform preference android.preference.RadioButtonPreference: a
 * two-state preference that its screen keeps as one choice of a group.
 */
package android.preference;

import android.content.Context;
import android.util.AttributeSet;

public class RadioButtonPreference extends CheckBoxPreference {

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
