/*
 * Computes a map scale bar by placing a screen segment near the lower left, mapping its ends to
 * image points and then coordinates, and measuring the ground distance between them. It then
 * stretches the bar to a round number of meters. The getters return defaults until recalculate has
 * run.
 */
package se.branefen.gpsorienteringrun;

import android.graphics.PointF;
import android.location.Location;

public class ScaleBar
{
	private ZoomableImageView m_view = null;
	private MapCalibration m_converter = null;
	private float m_barLeft = 0;
	private float m_barRight = 0;
	private float m_barY = 0;
	private int m_scaleMeters = 1;
	
	public ScaleBar(ZoomableImageView view, MapCalibration converter)
	{
		m_view = view;
		m_converter = converter;		
	}
	
	public int getScaleMeters() { return m_scaleMeters; }
	public float getBarRight() { return m_barRight; }
	public float getBarLeft() { return m_barLeft; }
	public float getBarY() { return m_barY; }
	
	
	public void recalculate()
	{
		m_barLeft = m_view.getWidth() * 0.05f;
		m_barRight = m_view.getWidth() * 0.23f;
		m_barY = m_view.getHeight() - m_view.getSampleSize(50);
		
		PointF p1 = new PointF(m_barLeft, m_barY);
		PointF p1Map = m_view.toImagePoint(p1);
		PointF p2 = new PointF(m_barRight, m_barY);
		PointF p2Map = m_view.toImagePoint(p2);
		LatLng c1 = m_converter.toCoord(p1Map);
		LatLng c2 = m_converter.toCoord(p2Map);
		
		float[] distance = new float[1];
		Location.distanceBetween(c1.latitude, c1.longitude, c2.latitude, c2.longitude, distance);
		float distanceMeters = distance[0];
		
		// Pick the first step that covers the measured distance
		m_scaleMeters = 1;
		int[] m = { 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 10000000 };
		int i = 0;
		
		// For a measured 130 m, the loop steps through 1 to 100 and stops at 200, the first value
		// not below it.
		while (m_scaleMeters < distanceMeters && i < m.length)
		{
			m_scaleMeters = m[i];
			i++;
		}
		
		// Width is scaled by chosen over measured meters; 200/130 widens the bar about 1.54 times,
		// so it spans m_scaleMeters.
		m_barRight = m_barLeft + (m_barRight - m_barLeft) * m_scaleMeters / distanceMeters;
	}
}
