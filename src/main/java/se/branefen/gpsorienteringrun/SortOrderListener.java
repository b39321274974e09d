/*
 * Handles a tap in the sort order dialog: it stores the chosen order under sort_results, then
 * re-sorts and re-filters the result list of the fragment reached through owner.owner.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class SortOrderListener implements DialogInterface.OnClickListener {

    final SortOrderButtonListener owner;

    SortOrderListener(SortOrderButtonListener owner) {

        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        // Save sort order in preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner.owner.getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        // Save 1: alphabetically, 3: newest first

        if (i == 0) {
            editor.putString("sort_results", "1");
        } else {
            editor.putString("sort_results", "3");
        }

        // commit writes synchronously, so the new order is stored before sortResults and
        // filterResults run.
        editor.commit();

        // Sort and filter the list
        owner.owner.sortResults();
        owner.owner.filterResults();
        // Single-choice dialogs stay open after a selection, so the dialog is closed here
        // explicitly.
        dialog.dismiss();
    }
}
