/*
 * Stand-in for the phone maker's platform list with a delete mode: a horizontal swipe over a row
 * asks the listener whether that row may go, then has it delete the row.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DeleteModeListView extends ListView {

    public interface DeleteModeListener {
        boolean onPreDelete(View v, int position, long id);

        boolean onDelete(View v, int position, long id);
    }

    private DeleteModeListener mDeleteModeListener;
    private float mDownX;
    private float mDownY;

    public DeleteModeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDeleleModeListener(DeleteModeListener listener) {
        mDeleteModeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && mDeleteModeListener != null) {
            float dx = Math.abs(ev.getX() - mDownX);
            int position = pointToPosition((int) mDownX, (int) mDownY);
            if (dx > getWidth() / 3 && dx > Math.abs(ev.getY() - mDownY)
                    && position != INVALID_POSITION) {
                View row = getChildAt(position - getFirstVisiblePosition());
                long id = getItemIdAtPosition(position);
                if (mDeleteModeListener.onPreDelete(row, position, id)) {
                    mDeleteModeListener.onDelete(row, position, id);
                }
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }
}
