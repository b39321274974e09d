/*
 * Handles a click that tries to start a run on the activity's course. A course with fewer than two
 * waypoints is refused with a toast. Otherwise the course status for the current time picks the
 * reaction: a closed message, the daily opening hours, a permitted race start, or the time the
 * start opens.
 */
package se.branefen.gpsorienteringrun;
import app.scanner.util.RaceUtils;

import android.view.View;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

class CourseStartClickListener implements View.OnClickListener
{
	final CourseActivity activity;
	
	CourseStartClickListener(CourseActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) 
	{
		
		// Exactly two waypoints passes this check, while one or zero shows the toast and stops.
		if(activity.course.getWaypointCount() < 2)
		{
			Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.run_course_requires_2cp, Toast.LENGTH_SHORT);
			toast.show();
		} else
		{
        	// Any status other than 0 to 3 falls through the switch and does nothing.
        	int status = activity.course.getCourseStatus(new Date());
			switch(status)
			{
			case 2:
				Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.course_closed, Toast.LENGTH_SHORT);
				toast.show();
				break;
				
			case 3:
				String info = activity.getString(R.string.opening_hours) + ": " + activity.course.getDailyOpen() + " - " + activity.course.getDailyClose();
				Toast toast2 = Toast.makeText(activity.getApplicationContext(), info, Toast.LENGTH_SHORT);
				toast2.show();
				break;
				
			case 1:
				activity.startRaceIfPermitted();
				break;
				
			case 0:
				// RaceUtils.parseTimestamp's result is used as epoch milliseconds and formatted in the device's default
				// time zone.
				long startTime = RaceUtils.parseTimestamp(activity.course.getStartOpens());
				// The pattern gives year-month-day and 24-hour time, without seconds.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String timeText = dateFormat.format(new Date(startTime));
				String info2 = activity.getString(R.string.start_open) + " " + timeText;
				Toast toast3 = Toast.makeText(activity.getApplicationContext(), info2, Toast.LENGTH_SHORT);
				toast3.show();
				break;
			}
		}
	}

}
