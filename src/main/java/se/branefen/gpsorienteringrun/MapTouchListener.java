/*
 * Reads touches on the zoomable map view. Every event first goes to the pinch scale detector. Then
 * either the view pans itself and reacts to taps on its zoom buttons, or the events go to an
 * outside listener. The code reads and updates the view's shared touch state (start point, end
 * point, mode, matrix) and ends each event by updating the matrix and redrawing.
 */
package se.branefen.gpsorienteringrun;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

class MapTouchListener implements View.OnTouchListener {
    final ZoomableImageView zoomView;

    MapTouchListener(ZoomableImageView view) {
        this.zoomView = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The scale detector sees every event in both branches, so pinch zoom works whatever the
        // course index.
        zoomView.scaleDetector.onTouchEvent(event);

        PointF point = new PointF(event.getX(), event.getY());

        // With courseIndex 0 the view pans and handles button taps itself, unless the outside
        // listener reports the event handled. Otherwise the outside listener gets every event and
        // no panning happens here.
        if (zoomView.courseIndex == 0) //Only move picture around/zoom in/out here
        {
            //Check if the listener handles touch events
            boolean handled = false;
            if (zoomView.listener != null) {
                handled = zoomView.listener.onTouch(v, event);
            }

            if (!handled) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        zoomView.touchStart.set(event.getX(), event.getY());
                        // touchEnd keeps the down position until the next down, so the tap test on
                        // release measures the distance from where the finger first touched.
                        zoomView.touchEnd.set(zoomView.touchStart);
                        if (zoomView.touchEnabled) {
                            // touchMode 1 marks dragging. With touch disabled the mode is left
                            // unchanged.
                            zoomView.touchMode = 1;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting one finger of a pinch stops dragging, and panning resumes only
                        // after a fresh down event.
                        zoomView.touchMode = 0;
                        break;
                    case MotionEvent.ACTION_UP:
                        zoomView.touchMode = 0;
                        int xDiff = (int) Math.abs(point.x - zoomView.touchEnd.x);
                        int yDiff = (int) Math.abs(point.y - zoomView.touchEnd.y);

                        // A release within 3 pixels of the down point on both axes counts as a
                        // tap, e.g. down at (100,100) and up at (102,98).
                        if (xDiff < 3 && yDiff < 3) {
                            // Both button hit boxes use the zoom-in bitmap's size.
                            int w = zoomView.zoomInBitmap.getWidth();
                            int h = zoomView.zoomInBitmap.getHeight();

                            //check if zoom in button pressed
                            if (point.x >= zoomView.zoomInX - 5 && point.x < zoomView.zoomInX + w + 5 && point.y >= zoomView.zoomInY - 5 && point.y < zoomView.zoomInY + h + 5) {
                                // Zoom in (factor 1.4) and zoom out (factor 0.7) are both applied
                                // about the view centre.
                                zoomView.gestureListener.scaleAt(1.4f, zoomView.centerX, zoomView.centerY);
                            }
                            //check if zoom out button pressed
                            if (point.x >= zoomView.zoomOutX - 5 && point.x < zoomView.zoomOutX + w + 5 && point.y >= zoomView.zoomOutY - 5 && point.y < zoomView.zoomOutY + h + 5) {
                                zoomView.gestureListener.scaleAt(0.7f, zoomView.centerX, zoomView.centerY);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (zoomView.touchMode == 1) {
                            zoomView.matrix.postTranslate(point.x - zoomView.touchStart.x, point.y - zoomView.touchStart.y);
                            // touchStart moves to the current point, so each move translates the
                            // map only by the distance since the previous event.
                            zoomView.touchStart.set(point.x, point.y);
                        }
                        break;
                }
            }
        } else {
            //Send the events to the listener
            if (zoomView.listener != null) {
                zoomView.listener.onTouch(v, event);
            }

        }

        zoomView.updateMatrix();
        zoomView.invalidate();

        // Returning true consumes every event, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }
}
