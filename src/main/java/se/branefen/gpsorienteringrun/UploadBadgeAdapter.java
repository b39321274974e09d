/*
 * SimpleAdapter for the course list that also shows or hides each row's upload badge. It reads the
 * upload status from the fragment's visibleCourses at the same position, so that list must match
 * the adapter's rows.
 */
package se.branefen.gpsorienteringrun;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

class UploadBadgeAdapter extends SimpleAdapter {
    final CourseListFragment fragment;

    UploadBadgeAdapter( CourseListFragment fragment, Context context, List data, int resource, String[ ] from, int[ ] to ) {
        super(context, data, resource, from, to);
        this.fragment = fragment;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        View view = super.getView( position, convertView, parent );
        TextView badgeWidget = view.findViewById( R.id.UPLOADED );
        String uploadStatus = (String)((HashMap)fragment.visibleCourses.get(position)).get( "upload" );
        // Both branches set visibility because a recycled convertView keeps the previous row's
        // state; an empty upload value hides the badge.
        if( uploadStatus.equals( "" ) )
            badgeWidget.setVisibility( View.GONE );
        else
            badgeWidget.setVisibility( View.VISIBLE );
        return view;
    }

}
