package se.branefen.gpsorienteringrun;

class ProfileLoadListener implements b.b.a.a.g.e
{
	final UserAccountSubmitListener owner;
	
	ProfileLoadListener(UserAccountSubmitListener owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void a(b.b.a.a.g.j task)
	{
		// Forwards the finished task to UserAccountActivity's static handler with the owning
		// activity.
		UserAccountActivity.firebaseListener(owner.activity, task);
	}

}
