/*
 * Keeps the course list filter in step with a text field: each edit stores the text, lowercased,
 * on the fragment and reruns filterCourses.
 */
package se.branefen.gpsorienteringrun;

import android.text.Editable;
import android.text.TextWatcher;

class FilterTextWatcher implements TextWatcher {

    final CourseListFragment fragment;

    FilterTextWatcher(CourseListFragment coursesFragment) {
        fragment = coursesFragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Clearing the field resets filterText to an empty string, and both branches refilter, so
        // the list follows every edit.
        if (s.length() != 0) {
            fragment.filterText = s.toString().toLowerCase();
            fragment.filterCourses();
        } else {
            fragment.filterText = "";
            fragment.filterCourses();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
