/*
 * Dialog button handler on the result table that opens the leaderboard web page for the current
 * result in an external viewer.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class LeaderboardOpenListener implements DialogInterface.OnClickListener {
	final ResultTableActivity activity;

	LeaderboardOpenListener(ResultTableActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The activity's resultExtra is appended as-is, without URL encoding, as the cid value in
		// the page's fragment.
		Uri uri = Uri.parse(new StringBuilder("http://leaderboards.worldofo.com/#cid=").append(activity.resultExtra).toString());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);
	}
}
