package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;

class SortOptionClickListener implements DialogInterface.OnClickListener {

    final RaceTypeClickListener owner;
    final String[] options;

    SortOptionClickListener(RaceTypeClickListener o, String[] s) {
        owner = o;
        options = s;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The chosen index is shifted down by one, so option 0 gives -1 and option 2 gives 1.
        owner.c_.raceTypeFilter = which - 1;
        owner.c_.filterTypeView.setText(options[which]);
        owner.c_.filterCourses();
        dialog.dismiss();
    }

}
