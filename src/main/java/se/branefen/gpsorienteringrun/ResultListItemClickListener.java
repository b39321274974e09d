package se.branefen.gpsorienteringrun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

class ResultListItemClickListener implements AdapterView.OnItemClickListener 
{
	final ResultListFragment owner;

	ResultListItemClickListener(ResultListFragment owner)
	{
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView parent, View target, int position,
			long id) {
		// With no results, a tap calls finish and returns before filteredResults is read.
		if (owner.hasResults == false)
		{
			owner.getActivity().finish();
			return;
		}

		// Clear focus from the edit field
		owner.filterInput.clearFocus();
		// Remember the selected position
		owner.selectedPosition = position;
		// position indexes filteredResults. The stored filename has no extension, because ".gpx" is
		// appended below.
		String filename = (String)((HashMap)owner.filteredResults.get(position)).get("filename");

		// Create the intent to open this course
		Intent intent = new Intent(owner.getActivity(),ResultTableActivity.class);
		Bundle contents = new Bundle();
		contents.putString("resultfile", filename + ".gpx");
		contents.putString("courseid", (String)((HashMap)owner.filteredResults.get(position)).get("courseid"));
		intent.putExtras(contents);
		owner.startActivityForResult(intent, 3);
	}

}
