package se.branefen.gpsorienteringrun;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import b.b.b.p.c;
import b.b.b.p.d;
import b.b.b.p.w;

class LoginSuccessListener implements w {
    final LoginResultListener parent;

    LoginSuccessListener(LoginResultListener parent) {
        this.parent = parent;
    }

    @Override
    public void a(c snapshot) {

        String displayName = snapshot.a("name").e().toString();
        // save e-mail and user name
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(parent.holder.activity.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("user_email", parent.holder.activity.email);
        editor.putString("username", displayName);
        editor.commit();

        parent.holder.activity.hideProgress();
        Toast.makeText(parent.holder.activity.getApplicationContext(), parent.holder.activity.getString(R.string.welcome)+" "+displayName, Toast.LENGTH_LONG).show();
        parent.holder.activity.setResult(219);
        parent.holder.activity.finish();

    }

    @Override
    public void a(d error) {
        // Something went wrong or something is not quite OK with the connection

        error.b();
    }
}
