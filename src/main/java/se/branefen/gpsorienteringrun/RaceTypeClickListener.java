/*
 * Shows a single-choice dialog of race types for the course list; the choice is handled by
 * RaceTypeDialogListener, which gets the same label array.
 */
package se.branefen.gpsorienteringrun;

import android.app.AlertDialog;
import android.view.View;

class RaceTypeClickListener implements View.OnClickListener {

    final CourseListFragment fragment;

    RaceTypeClickListener(CourseListFragment fragment) { this.fragment = fragment; }

    public void onClick(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(fragment.getActivity());
        alert.setTitle(fragment.getString(R.string.race_type));
        String[] types = new String[5];
        types[0] = fragment.getString(R.string.all_types);
        types[1] = fragment.getString(R.string.course_type_standard);
        types[2] = fragment.getString(R.string.course_type_any_order);
        types[3] = fragment.getString(R.string.course_type_rogaining);
        types[4] = fragment.getString(R.string.course_type_scatter);
        // The checked item is raceTypeFilter + 1 because entry 0 means all types: a filter of -1
        // checks all types, and 0 checks the standard course.
        alert.setSingleChoiceItems(types, fragment.raceTypeFilter + 1, new RaceTypeDialogListener(this, types));
        AlertDialog dialog = alert.create();
        dialog.show();
        fragment.filterField.clearFocus();
    }
}
