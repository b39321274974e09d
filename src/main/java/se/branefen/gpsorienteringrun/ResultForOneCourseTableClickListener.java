/*
 * Click handler that opens the result detail for the activity's selectedIndex as read at click
 * time, not for the view that was clicked.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;

class ResultForOneCourseTableClickListener implements View.OnClickListener {
    final ResultForOneCourseTableActivity activity;

    ResultForOneCourseTableClickListener(ResultForOneCourseTableActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openResultDetail(activity.selectedIndex);
    }
}
