package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class SortOrderDialogListener implements DialogInterface.OnClickListener {

    final SortOrderClickListener s_;

    SortOrderDialogListener(SortOrderClickListener s) { s_ = s; }

    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s_.fragment.getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        if (which == 0) {
            editor.putString("sort_courses", "1");
        } else {
            editor.putString("sort_courses", "3");
        }
        editor.commit();
        s_.fragment.sortCourses();
        s_.fragment.filterCourses();
        dialog.dismiss();
    }
}
