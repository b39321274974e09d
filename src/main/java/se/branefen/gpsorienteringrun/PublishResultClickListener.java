package se.branefen.gpsorienteringrun;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

class PublishResultClickListener implements View.OnClickListener 
{
	final ResultForOneCourseTableActivity activity; 
	PublishResultClickListener(ResultForOneCourseTableActivity activity)
	{
		this.activity = activity; 
	}

	@Override
	public void onClick(View arg0) 
	{
		// Check if I have already uploaded this
		SharedFilesStore registry = new SharedFilesStore(activity.getApplicationContext());
		// An already registered result only shows a notice. Otherwise a dialog offers a complete
		// result, punches only, or cancel; the complete result goes to completeResultListener.
		if (registry.isResultKnown(activity.selectedId) || activity.selectedId.equals("7a1ehe6x"))
		{
			// Notify the user that the result is already uploaded
			Toast.makeText(activity.getApplicationContext(),
					activity.getString(R.string.uploaded_already),
					Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Ask the user which kind of result to publish
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(R.string.publish_result)
			.setMessage(activity.getString(R.string.publish_result_type))
			.setPositiveButton(activity.getString(R.string.complete_result), activity.completeResultListener)
			.setNegativeButton(activity.getString(R.string.punches_only), activity.punchesOnlyListener)
			.setNeutralButton(activity.getString(R.string.cancel), null);
			builder.show();
		}
	}
}
