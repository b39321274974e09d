package se.branefen.gpsorienteringrun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

class CourseResultsClickListener implements View.OnClickListener
{
	final CourseActivity activity;
	
	CourseResultsClickListener(CourseActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) 
	{
		Intent intent = new Intent(activity, ResultForOneCourseTableActivity.class);
		Bundle bundle = new Bundle();
		// Extras carry the course name, id, race type, checkpoint count and length (from
		// getLength) to the results table.
		bundle.putString("coursename", activity.course.getRouteName());
		bundle.putString("courseid", activity.course.getCourseId());
		bundle.putInt("racetype", activity.course.getRaceType());
		bundle.putInt("nbCheckpoints", activity.course.getWaypointCount());
		bundle.putInt("courselength", activity.course.getLength());
		intent.putExtras(bundle);
		// Request code 23 is what CourseActivity receives back in onActivityResult.
		activity.startActivityForResult(intent, 23);
	}

}
