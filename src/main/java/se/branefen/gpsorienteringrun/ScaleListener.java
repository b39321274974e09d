/*
 * Applies pinch gestures to the matrix of a ZoomableImageView while holding the view's accumulated
 * minScale between fitScale and scaledSize. onScaleBegin sets the view's touchMode to 2. onScale
 * passes each step to scaleAt only while courseIndex is 0.
 */
package se.branefen.gpsorienteringrun;

import android.view.ScaleGestureDetector;

class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    final ZoomableImageView view;

    ScaleListener(ZoomableImageView view) {
        super();
        this.view = view;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (this.view.courseIndex == 0) {
            // Each gesture step is limited to a factor between 0.5 and 2.
            this.scaleAt(Math.min(Math.max(0.5F, detector.getScaleFactor()), 2.0F), detector.getFocusX(), detector.getFocusY());
        }

        return true;
    }
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        this.view.touchMode = 2;
        return true;
    }

    public boolean scaleAt(float scaleFactor, float atX, float atY) {
        // The step is stretched by currentScale, e.g. 1.1 at currentScale 2 becomes 1.2.
        scaleFactor = (scaleFactor - 1.0F) * this.view.currentScale + 1.0F;
        float minScale_old = this.view.minScale;

        // keep the accumulated scale within its limits
        this.view.minScale = this.view.minScale * scaleFactor;
        // Example: minScale 3, scaledSize 4 and factor 1.5 would give 4.5, so minScale becomes 4
        // and the applied factor becomes 4/3.
        if (this.view.minScale > this.view.scaledSize) {
            this.view.minScale = this.view.scaledSize;
            scaleFactor = this.view.scaledSize / minScale_old;
        } else if (this.view.minScale < this.view.fitScale) {
            this.view.minScale = this.view.fitScale;
            scaleFactor = this.view.fitScale / minScale_old;
        }

        this.view.matrix.postScale(scaleFactor, scaleFactor, atX, atY);
        this.view.updateMatrix();

        return true;
    }
}
