/*
 * Click handler that opens the host activity's context menu for the clicked view, so the menu
 * registered for that view appears on a plain tap.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;

class ContextMenuOpenListener implements View.OnClickListener {

    final CourseListFragment fragment;

    ContextMenuOpenListener(CourseListFragment coursesFragment) {
        fragment = coursesFragment;
    }

    @Override
    public void onClick(View view) {
        fragment.getActivity().openContextMenu(view);
    }
}
