package se.branefen.gpsorienteringrun;

class ReauthSuccessListener implements b.b.a.a.g.e {
	final UserAccountSubmitListener outer;

	ReauthSuccessListener(UserAccountSubmitListener listener){
		this.outer = listener;
	}

	/**
	 * Fires once the email credential has been passed to the already signed-in user. It is handled
	 * like a newly created account.
	 */
	@Override
	public void a(b.b.a.a.g.j result) {
		outer.activity.onAccountCreated(result);
	}
}
