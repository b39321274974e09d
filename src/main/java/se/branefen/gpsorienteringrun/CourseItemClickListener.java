/*
 * Opens CourseActivity for a tapped row of the course list, passing that row's course code and
 * storing the tapped position on the fragment.
 */
package se.branefen.gpsorienteringrun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

class CourseItemClickListener implements AdapterView.OnItemClickListener {

    final CourseListFragment fragment;

    CourseItemClickListener(CourseListFragment frag) {
        fragment = frag;
    }

    @Override
    public void onItemClick(AdapterView<?> av, View view, int position,
                            long id) {
        // Taps do nothing while the fragment reports no courses.
        if (fragment.hasCourses) {
            Intent myIntent =
                    new Intent(fragment.getActivity(), CourseActivity.class);
            Bundle data = new Bundle();
            // The position indexes visibleCourses, the filtered list, so it must match the rows
            // the adapter shows; each entry is a map whose "code" value is a String.
            data.putString("courseid", (String) ((HashMap) fragment.visibleCourses.get(position)).get("code"));
            myIntent.putExtras(data);
            // Started through the activity, so the reply with request code 35 arrives in the
            // activity's onActivityResult.
            fragment.getActivity().startActivityForResult(myIntent, 35);
            fragment.selectedIndex = position;
        }
    }
}
