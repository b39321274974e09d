package se.branefen.gpsorienteringrun;

import android.app.AlertDialog;
import android.view.View;

class RaceTypeClickListener implements View.OnClickListener {

    final CourseListFragment c_;

    RaceTypeClickListener(CourseListFragment c) { c_ = c; }

    public void onClick(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(c_.getActivity());
        alert.setTitle(c_.getString(R.string.race_type));
        String[] types = new String[5];
        types[0] = c_.getString(R.string.all_types);
        types[1] = c_.getString(R.string.course_type_standard);
        types[2] = c_.getString(R.string.course_type_any_order);
        types[3] = c_.getString(R.string.course_type_rogaining);
        types[4] = c_.getString(R.string.course_type_scatter);
        alert.setSingleChoiceItems(types, c_.raceTypeFilter + 1, new SortOptionClickListener(this, types));
        AlertDialog dialog = alert.create();
        dialog.show();
        c_.filterField.clearFocus();
    }
}
