/*
 * Drives the launch screen under Robolectric and checks which screen it moves to. start signs out,
 * stores a username preference, builds GpsOrienteringMain and drains the main looper before the
 * test inspects anything. An empty username leads to the folders being created and to
 * WelcomeActivity. A stored name leads through SynchronizeAtStartActivity to MainActivity. A
 * higher server version in the database holds the launch behind an update dialog. tearDown
 * destroys the activity that start saved, so every test calls start.
 */
package se.branefen.gpsorienteringrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ActivityController<GpsOrienteringMain> splash;

    /**
     * Signing out first means no earlier test's Firebase user carries over. commit writes the
     * preference synchronously, so it is in place before the activity reads it.
     */
    private GpsOrienteringMain start(String username) {
        FirebaseAuth.getInstance().signOut();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("username", username).commit();
        splash = Robolectric.buildActivity(GpsOrienteringMain.class).setup();
        // Posted tasks and database callbacks run only when the looper is drained, so this must
        // happen before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return splash.get();
    }

    @After
    public void tearDown() {
        splash.destroy();
    }

    @Test
    public void firstRunMakesFoldersAndOpensWelcome() {
        GpsOrienteringMain main = start("");
        for (String dir : new String[] {"courses", "result", "mapids", "export", "ongoing_races"})
            assertTrue(dir, new File(ctx.getFilesDir(), "gpsorienteering/" + dir).isDirectory());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void storedUsernameGoesOnToMainScreen() {
        Intent next = shadowOf(start("Runner")).getNextStartedActivity();
        assertEquals(SynchronizeAtStartActivity.class.getName(), next.getComponent().getClassName());
        // The sync screen is built from the forwarded intent, and with a stored name it starts
        // MainActivity.
        SynchronizeAtStartActivity sync = Robolectric.buildActivity(SynchronizeAtStartActivity.class, next).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerServerVersionShowsUpdateDialog() {
        // Written before start so the version check sees 5 and shows the dialog.
        FirebaseDatabase.getInstance("https://any.example/").getReference("system/server_version").setValue(5L);
        try {
            GpsOrienteringMain main = start("");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(ctx.getString(R.string.update_required), shadowOf(dialog).getMessage().toString());
            // While the dialog is shown, no next screen has been started.
            assertNull(shadowOf(main).getNextStartedActivity());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
            assertTrue(main.isFinishing());
        } finally {
            // Puts the value back to 4 so later tests reach their usual screens without the
            // dialog.
            FirebaseDatabase.getInstance("https://any.example/").getReference("system/server_version").setValue(4L);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
