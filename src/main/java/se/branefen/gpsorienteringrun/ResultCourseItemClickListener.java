/*
 * Forwards a tapped list row's position to the activity's openResultDetail; the clicked view and
 * row id are ignored.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;
import android.widget.AdapterView;

class ResultCourseItemClickListener implements AdapterView.OnItemClickListener 
{
	final ResultForOneCourseTableActivity activity; 
	ResultCourseItemClickListener(ResultForOneCourseTableActivity activity)
	{
		this.activity = activity; 
	}

	@Override
	public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) 
	{
		activity.openResultDetail(arg2);
	}
}
