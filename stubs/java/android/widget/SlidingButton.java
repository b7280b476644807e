/*
 * Stand-in for the phone maker's platform widget android.widget.SlidingButton: an on/off slider
 * that tells its listener of every change of state.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SlidingButton extends CheckBox {

    public interface OnCheckedChangedListener {
        void onCheckedChanged(boolean checked);
    }

    private OnCheckedChangedListener mListener;

    public SlidingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        if (changed && mListener != null) {
            mListener.onCheckedChanged(checked);
        }
    }
}
