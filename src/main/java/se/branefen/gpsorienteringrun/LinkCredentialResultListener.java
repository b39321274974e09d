/*
 * Completion callback for linking an email credential to the already signed-in user. It passes the
 * finished task, whether it succeeded or failed, to the activity's onAccountCreated.
 */
package se.branefen.gpsorienteringrun;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class LinkCredentialResultListener implements OnCompleteListener {
	final UserAccountSubmitListener outer;

	LinkCredentialResultListener(UserAccountSubmitListener listener){
		this.outer = listener;
	}

	@Override
	public void onComplete(Task result) {
		outer.activity.onAccountCreated(result);
	}
}
