/*
 * Applies a race-type choice from a list dialog to the course list: it sets the fragment's filter,
 * updates the label, refilters and closes the dialog.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;

class RaceTypeDialogListener implements DialogInterface.OnClickListener {

    final RaceTypeClickListener owner;
    final String[] options;

    RaceTypeDialogListener(RaceTypeClickListener listener, String[] types) {
        owner = listener;
        options = types;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Item 0 maps to -1, item 1 to 0, and so on. For example, the third option sets
        // raceTypeFilter to 1 and the label to options[2].
        owner.fragment.raceTypeFilter = which - 1;
        owner.fragment.filterTypeView.setText(options[which]);
        owner.fragment.filterCourses();
        dialog.dismiss();
    }

}
