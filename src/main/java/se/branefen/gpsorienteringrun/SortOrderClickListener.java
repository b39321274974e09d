/*
 * Opens a single-choice dialog that offers alphabetical or newest-first sorting for the course
 * list. It preselects the option that matches the stored sort_courses preference.
 * SortOrderDialogListener receives this listener and handles the choice. Each click also clears
 * focus from the fragment's filter field.
 */
package se.branefen.gpsorienteringrun;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

// Show dialog to switch sort order
class SortOrderClickListener implements View.OnClickListener {
    final CourseListFragment fragment;

    SortOrderClickListener(CourseListFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder=new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(fragment.getString(R.string.sort_order));
        final String[] options=new String[2];
        options[0]=fragment.getString(R.string.sort_alphabetically);
        options[1]=fragment.getString(R.string.sort_newest_first);
        SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        // Only the value "1", which is also the default when nothing is stored, selects
        // alphabetical at index 0; any other stored value preselects newest first.
        String sortorderpref=pref.getString("sort_courses","1");
        int selected;
        if(sortorderpref.equals("1"))
            selected=0;
        else
            selected=1;
        builder.setSingleChoiceItems(options,selected, new SortOrderDialogListener(this));

        AlertDialog dialog=builder.create();
        dialog.show();

        // Remove focus from the filter field
        fragment.filterField.clearFocus();
    }
}
