package se.branefen.gpsorienteringrun;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

/**
 * A button the user can drag within its parent. A touch that does not move beyond the touch slop
 * is a click.
 */
public class MovableFloatingActionButton extends ImageButton {

    private float downRawX, downRawY, offsetX, offsetY;
    private boolean dragging;

    public MovableFloatingActionButton(Context context) {
        super(context);
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                offsetX = getX() - downRawX;
                offsetY = getY() - downRawY;
                dragging = false;
                setPressed(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (!dragging && Math.hypot(event.getRawX() - downRawX, event.getRawY() - downRawY) <= slop) {
                    return true;
                }
                dragging = true;
                setPressed(false);
                View parent = (View) getParent();
                float x = Math.max(0, Math.min(parent.getWidth() - getWidth(), event.getRawX() + offsetX));
                float y = Math.max(0, Math.min(parent.getHeight() - getHeight(), event.getRawY() + offsetY));
                setX(x);
                setY(y);
                return true;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                if (!dragging) {
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
