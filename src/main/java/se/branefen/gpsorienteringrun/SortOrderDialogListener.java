/*
 * Stores the sort order picked in the course list dialog, then re-sorts and re-filters the
 * fragment's courses before closing the dialog.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class SortOrderDialogListener implements DialogInterface.OnClickListener {

    final SortOrderClickListener owner;

    SortOrderDialogListener(SortOrderClickListener owner) { this.owner = owner; }

    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner.fragment.getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        // The first option saves "1", and every other position saves "3".
        if (which == 0) {
            editor.putString("sort_courses", "1");
        } else {
            editor.putString("sort_courses", "3");
        }
        // Committed synchronously before the fragment re-sorts.
        editor.commit();
        owner.fragment.sortCourses();
        owner.fragment.filterCourses();
        dialog.dismiss();
    }
}
