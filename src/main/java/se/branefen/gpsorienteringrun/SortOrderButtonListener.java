/*
 * Sort button handler for ResultListFragment. It opens a single-choice dialog with alphabetical
 * and newest-first entries and preselects the one stored under sort_results. SortOrderListener
 * then saves the choice and re-sorts the list.
 */
package se.branefen.gpsorienteringrun;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

class SortOrderButtonListener implements View.OnClickListener {

    final ResultListFragment owner;

    SortOrderButtonListener(ResultListFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Show sort order dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.getActivity());
        builder.setTitle(owner.getString(R.string.sort_order));

        String[] items = {
                owner.getString(R.string.sort_alphabetically),
                owner.getString(R.string.sort_newest_first),
        };

        // Check currently active value from the preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner.getActivity());
        // Stored values are 1 for alphabetical and 3 for newest first; a missing value counts as
        // 3, and any value other than 1 preselects newest first.
        String value = prefs.getString("sort_results", "3");

        // Set up the radiobutton dialog
        int defaultItem = 0; // Default alphabetical
        if (!value.equals("1")) {
            defaultItem = 1;
        }
        // Item positions must match SortOrderListener, which maps position 0 to 1 and any other
        // position to 3.
        builder.setSingleChoiceItems(items, defaultItem, new SortOrderListener(this));
        
        AlertDialog alert = builder.create();
        alert.show();
        owner.filterInput.clearFocus();
    }
}
