/*
 * Shows the help layout titled with the app name and installed version, with Up navigation and a
 * tappable privacy link.
 */
package se.branefen.gpsorienteringrun;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity
{
  // Up leaves the screen as Back does.
  @Override
  public boolean onSupportNavigateUp()
  {
    onBackPressed();
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.help);
    try
    {
      // Reads this package's own versionName; if the lookup fails, the stack trace is printed and
      // the default title stays.
      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      String version = pInfo.versionName;
      setTitle(getString(R.string.app_name) + " v. " + version);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
    }
    ActionBar ab = getSupportActionBar();
    ab.setIcon(R.drawable.icon_action_bar);
    ab.setDisplayShowHomeEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);

    TextView linkText = findViewById(R.id.privacy_link);
    // LinkMovementMethod lets links in the privacy text respond to taps.
    linkText.setMovementMethod(LinkMovementMethod.getInstance());
  }
}
