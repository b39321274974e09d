package se.branefen.gpsorienteringrun;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class ProfileLoadListener implements OnCompleteListener
{
	final UserAccountSubmitListener owner;
	
	ProfileLoadListener(UserAccountSubmitListener owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onComplete(Task task)
	{
		// Forwards the finished task to UserAccountActivity's static handler with the owning
		// activity.
		UserAccountActivity.firebaseListener(owner.activity, task);
	}

}
