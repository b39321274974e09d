package se.branefen.gpsorienteringrun;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * Sets both calibration points so that a coordinate rectangle fills a centred box in the bitmap.
 */
public class RouteBoundsFitter {


    // Calibrate the map so that the given coordinate bounds fit in the bitmap
    public void fit(MapCalibration params, Bitmap bitmap, double maxNorth, double minWest, double minSouth, double maxEast)
    {
        params.point1Coord.latitude = maxNorth;
        params.point1Coord.longitude = minWest;
        params.point1CoordSet=true;
        params.point2Coord.latitude = minSouth;
        params.point2Coord.longitude = maxEast;
        params.point2CoordSet=true;

        // The starting box spans 10–90% of the width and 15–90% of the height. For example, a
        // 1000x800 bitmap gives x 100..900 and y 120..720.
        float mapnorth = bitmap.getHeight() * 0.15f;
        float mapwest = bitmap.getWidth() * 0.10f;
        float mapsouth = bitmap.getHeight() * 0.90f;
        float mapeast = bitmap.getWidth() * 0.90f;

        params.setPoint1Map(mapwest, mapnorth);
        params.setPoint2Map(mapeast, mapsouth);

        params.point1MapSet=true;
        params.point2MapSet=true;

        params.computeTransform();

        // Compute distance between the north-east corner and the right edge of the map area
        PointF testPoint = params.toMap(maxNorth, maxEast);
        // A north-east corner more than 2 px off the right edge means the box proportions do not
        // match the coordinates, so the second map point is moved.
        if (Math.abs(testPoint.x - mapeast) > 2.0) {
            // Trial move of the south edge 10% toward north. With north 120 and south 720 this
            // gives 660.
            params.setPoint2Map(mapeast, 0.1f * mapnorth + mapsouth * 0.9f);
            params.computeTransform();
            // Check if the new testpoint is closer to the right edge than the previous one
            float newDistance = Math.abs(params.toMap(maxNorth, maxEast).x - mapeast);
            float oldDistance = Math.abs(testPoint.x - mapeast);
            int count=0;
            // If shortening the box brings the corner closer, the box is too tall and is shrunk
            // vertically. Otherwise it is narrowed horizontally.
            if (newDistance < oldDistance) {
                // Binary search for the vertical position that puts the course within 2 pixels of the right edge
                float halfpoint = (mapsouth + mapnorth) / 2.0f;
                float upper = mapnorth;
                boolean done=false;
                while (!done) {
                    params.setPoint2Map(mapeast, halfpoint);
                    params.computeTransform();
                    PointF testPoint3 = params.toMap(maxNorth, maxEast);
                    if (Math.abs(testPoint3.x - mapeast) < 2.0) done = true; // Tolerance reached
                    else if (testPoint3.x - mapeast > 0.0) {
                        mapsouth = halfpoint;
                        halfpoint=(upper+halfpoint)/2.0f;
                    } else {
                        upper = halfpoint;
                        halfpoint=(mapsouth+halfpoint)/2.0f;
                    }
                    count++;
                    // Caps the search at 26 passes even when the 2 px tolerance is never reached.
                    if(count>25) done=true;
                }

                // Center the found span vertically in the bitmap
                float height = bitmap.getHeight();
                float span = halfpoint - mapnorth;
                // Centres the span vertically. For example, height 800 and span 500 give a top of
                // 150 and a bottom of 650.
                float bottom = (bitmap.getHeight() + span) / 2.0f;
                params.setPoint1Map(mapwest, (height - span) / 2.0f);
                params.setPoint2Map(mapeast, bottom);
                params.computeTransform();
            } else {
                // Binary search for the horizontal position that puts the course within 2 pixels of the bottom edge
                float halfpoint = (mapeast + mapwest) / 2.0f;
                float left = mapwest;
                boolean done=false;
                while (!done) {
                    params.setPoint2Map(halfpoint, mapsouth);
                    params.computeTransform();
                    PointF testPoint3 = params.toMap(minSouth, minWest);
                    if (Math.abs(testPoint3.y - mapsouth) < 2.0) done = true; // Tolerance reached
                    else if (testPoint3.y - mapsouth > 0.0) {
                        mapeast = halfpoint;
                        halfpoint=(left+halfpoint)/2.0f;
                    } else {
                        left = halfpoint;
                        halfpoint=(mapeast+halfpoint)/2.0f;
                    }
                    count++;
                    // Caps the search at 26 passes even when the 2 px tolerance is never reached.
                    if(count>25) done=true;
                }

                // Center the found span horizontally in the bitmap
                float width = bitmap.getWidth();
                float span = halfpoint - mapwest;
                // Centres the span horizontally. For example, width 1000 and span 600 give a left
                // of 200 and a right of 800.
                float right = (bitmap.getWidth() + span) / 2.0f;
                params.setPoint1Map((width - span) / 2.0f, mapnorth);
                params.setPoint2Map(right, mapsouth);
                params.computeTransform();
            }
        }

    }
}
