package se.branefen.gpsorienteringrun;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class CreateAccountResultListener implements OnCompleteListener
{
	final UserAccountSubmitListener owner;
	
	CreateAccountResultListener(UserAccountSubmitListener owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onComplete(Task task)
	{
		// Forwards the finished task to the owning UserAccountActivity's account-creation
		// handler.
		owner.activity.onAccountCreated(task);
	}

}
