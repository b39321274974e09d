/*
 * Contract for layers that draw on a map canvas and answer touch events.
 */
package se.branefen.gpsorienteringrun;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public interface MapOverlay {
    void draw(Canvas canvas);
    boolean onTouch(View v, MotionEvent event);
}
