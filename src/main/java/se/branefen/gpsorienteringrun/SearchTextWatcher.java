/*
 * Keeps the result list filter in step with a search field: every text change stores the
 * lowercased text as the owner's filterText and refilters immediately.
 */
package se.branefen.gpsorienteringrun;

import android.text.Editable;
import android.text.TextWatcher;

class SearchTextWatcher implements TextWatcher 
{
	final ResultListFragment owner;
	SearchTextWatcher(ResultListFragment owner)
	{
		this.owner = owner;
	}
	@Override
	public void afterTextChanged(Editable arg0) 
	{


	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) 
	{

	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) 
	{
		if (arg0.length() != 0)
		{
			// Store the current text as filter setting
			owner.filterText = arg0.toString().toLowerCase();
			owner.filterResults();

		}
		else
		{
			// A cleared field resets the filter to empty and still refilters, so the list updates.
			owner.filterText = "";
			owner.filterResults();
		}
	}

}
