/*
 * Robolectric tests that drive the account screens by typing into fields and clicking buttons.
 * They then check the stored preferences, the signed-in auth user, the user status and values read
 * back from the database. setUp signs out and clears preferences so each test starts as a fresh
 * install, and newEmail makes every address unique so accounts made by earlier tests never
 * collide. click and open idle the main looper, so the listeners on auth and database tasks have
 * run before each assertion; register runs the create-account flow that most tests start from.
 */
package se.branefen.gpsorienteringrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.scanner.util.RaceUtils;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Shared by all tests in the run; together with nanoTime it keeps generated addresses
     * distinct.
     */
    private static int seq;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    private final FirebaseAuth auth = FirebaseAuth.getInstance();

    /**
     * Clearing with commit rather than apply makes the empty preferences visible before the test
     * body starts.
     */
    @Before
    public void setUp() {
        auth.signOut();
        prefs.edit().clear().commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives runner1x followed by nanoTime at a fixed domain, then runner2x, and so on.
     */
    private static String newEmail() {
        return "runner" + (++seq) + "x" + System.nanoTime() + "@example.org";
    }

    /**
     * setup takes the activity through create, start and resume; the idle then lets anything
     * posted during those steps run.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private UserAccountActivity account(String action) {
        return open(UserAccountActivity.class, new Intent(ctx, UserAccountActivity.class).putExtra("action", action));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Idles after the click so the completion listeners of any started tasks run before the caller
     * asserts.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Returns the resource text that the latest toast is compared against.
     */
    private String toast(int id) {
        return ctx.getString(id);
    }

    /**
     * Attaches a value listener, idles so one value event can arrive, detaches the listener and
     * returns the snapshot value. When no event arrives, the result stays null.
     */
    private static Object db(String path) {
        final Object[] value = new Object[1];
        ValueEventListener listener = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        };
        DatabaseReference ref = FirebaseDatabase.getInstance("https://any.example/").getReference(path);
        ref.addValueEventListener(listener);
        idle();
        ref.removeEventListener(listener);
        return value[0];
    }

    /**
     * Throws when no user is signed in, so callers use it only after a successful sign-in.
     */
    private String uid() {
        return auth.getCurrentUser().getUid();
    }

    /** Signs up through the create-account screen; the new user stays signed in. */
    private UserAccountActivity register(String name, String email, String password) {
        UserAccountActivity a = account("create_account");
        type(a, R.id.username, name);
        type(a, R.id.email, email);
        type(a, R.id.password, password);
        click(a, R.id.okbutton);
        return a;
    }

    /**
     * The login button comes first: it starts action login_only for request 53. Then a valid name
     * is stored and login_anonymous starts; answering RESULT_OK moves on to
     * SynchronizeAtStartActivity and finishes the welcome screen.
     */
    @Test
    public void welcomeNameIsStoredAndMovesOn() {
        WelcomeActivity w = open(WelcomeActivity.class, null);
        click(w, R.id.login);
        ShadowActivity.IntentForResult login = shadowOf(w).getNextStartedActivityForResult();
        assertEquals("login_only", login.intent.getStringExtra("action"));
        assertEquals(53, login.requestCode);

        type(w, R.id.username, "Anna Berg");
        click(w, R.id.okbutton);
        assertEquals("Anna Berg", prefs.getString("username", ""));
        ShadowActivity.IntentForResult guest = shadowOf(w).getNextStartedActivityForResult();
        assertEquals("login_anonymous", guest.intent.getStringExtra("action"));
        shadowOf(w).receiveResult(guest.intent, Activity.RESULT_OK, null);
        assertEquals(SynchronizeAtStartActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
        assertTrue(w.isFinishing());
    }

    @Test
    public void welcomeRefusesEmptyLongAndIllegalNames() {
        WelcomeActivity w = open(WelcomeActivity.class, null);
        // The second name has 33 characters (26 letters and 7 digits), one more than the 32
        // allowed; the slash case trips the invalid-character check.
        String[][] cases = {{"", toast(R.string.illegal_name_empty)},
                {"abcdefghijklmnopqrstuvwxyz1234567", toast(R.string.illegal_name_long)},
                {"Anna/Berg", toast(R.string.illegal_name_char)}};
        for (String[] c : cases) {
            type(w, R.id.username, c[0]);
            click(w, R.id.okbutton);
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        // None of the three refusals may start an activity or store a name.
        assertNull(shadowOf(w).getNextStartedActivity());
        assertEquals("", prefs.getString("username", ""));
    }

    /**
     * An address that is not yet registered fails the sign-in on the welcome screen, which leads
     * to create_account with the address prefilled. Finishing the form answers 219 and writes the
     * name, the address and the account type registered, which gives status 2.
     */
    @Test
    public void newEmailOnWelcomeCreatesAccount() {
        String email = newEmail();
        WelcomeActivity w = open(WelcomeActivity.class, null);
        type(w, R.id.username, email);
        click(w, R.id.okbutton);
        Intent create = shadowOf(w).getNextStartedActivity();
        assertEquals("create_account", create.getStringExtra("action"));

        UserAccountActivity a = open(UserAccountActivity.class, create);
        assertEquals(email, ((EditText) a.findViewById(R.id.email)).getText().toString());
        type(a, R.id.username, "Eva");
        type(a, R.id.password, "secret123");
        click(a, R.id.okbutton);
        assertEquals(219, shadowOf(a).getResultCode());
        assertEquals("Eva", prefs.getString("username", ""));
        assertEquals(email, prefs.getString("user_email", ""));
        assertEquals("registered", db("users/" + uid() + "/account/type"));
        assertEquals("Eva", db("users/" + uid() + "/persondata/name"));
        assertEquals(email, db("users/" + uid() + "/persondata/email"));
        assertEquals(2, RaceUtils.getUserStatus());
    }

    @Test
    public void createAccountRefusesShortPasswordAndEmailInUse() {
        String email = newEmail();
        // secret1 has 7 characters and is refused, leaving no user signed in; secret123, with 9,
        // is accepted on the next try.
        UserAccountActivity a = register("Eva", email, "secret1");
        assertEquals(toast(R.string.password_too_short), ShadowToast.getTextOfLatestToast());
        assertNull(auth.getCurrentUser());

        // After signing out, a second registration with the same address is refused and the screen
        // stays open.
        register("Eva", email, "secret123");
        auth.signOut();
        a = register("Other", email, "secret456");
        assertEquals(toast(R.string.email_already_in_use), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertNull(auth.getCurrentUser());
    }

    /**
     * Preferences are cleared after registering, so the name can only come back from the database
     * during login.
     */
    @Test
    public void logInReadsNameBack() {
        String email = newEmail();
        register("Lars", email, "password1");
        auth.signOut();
        prefs.edit().clear().commit();

        UserAccountActivity a = account("login_only");
        type(a, R.id.email, email);
        type(a, R.id.password, "password1");
        click(a, R.id.okbutton);
        assertEquals(219, shadowOf(a).getResultCode());
        assertEquals("Lars", prefs.getString("username", ""));
        assertEquals(email, prefs.getString("user_email", ""));
        assertEquals(2, RaceUtils.getUserStatus());
    }

    /**
     * The DatabaseError is built through its String constructor by reflection. Calling
     * showProgress first lets the test check that the cancelled name read closes the progress
     * dialog and toasts the error message.
     */
    @Test
    public void logInShowsCancelledNameRead() throws Exception {
        UserAccountActivity a = account("login_only");
        a.showProgress();
        Constructor<DatabaseError> denied = DatabaseError.class.getDeclaredConstructor(String.class);
        denied.setAccessible(true);
        new LoginSuccessListener(new LoginResultListener((UserAccountSubmitListener) a.saveListener))
                .onCancelled(denied.newInstance("Permission denied"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logInRefusesWrongPasswordAndUnknownUser() {
        String email = newEmail();
        register("Lars", email, "password1");
        auth.signOut();
        // A wrong password and an unknown address both give the same authentication_failed toast,
        // keep the screen open and leave nobody signed in.
        for (String[] login : new String[][] {{email, "password2"}, {newEmail(), "password1"}}) {
            UserAccountActivity a = account("login_only");
            type(a, R.id.email, login[0]);
            type(a, R.id.password, login[1]);
            click(a, R.id.okbutton);
            assertEquals(toast(R.string.authentication_failed), ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
            assertNull(auth.getCurrentUser());
        }
    }

    /**
     * An empty email field gives email_missing; with the address typed, the confirmation dialog's
     * message ends in a space followed by that address.
     */
    @Test
    public void forgotPasswordSendsResetForTypedEmail() {
        String email = newEmail();
        register("Lars", email, "password1");
        auth.signOut();
        UserAccountActivity a = account("login_only");
        type(a, R.id.email, "");
        click(a, R.id.forgot_password);
        assertEquals(toast(R.string.email_missing), ShadowToast.getTextOfLatestToast());

        type(a, R.id.email, email);
        click(a, R.id.forgot_password);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(" " + email));
    }

    /**
     * A guest sign-in finishes at once with status 1 and account type guest. Creating an account
     * from the default screen then keeps the same uid, whose account type becomes registered, and
     * the status turns to 2.
     */
    @Test
    public void guestSignsInAndCanCreateAccount() {
        prefs.edit().putString("username", "Guest").commit();
        assertTrue(account("login_anonymous").isFinishing());
        assertEquals(1, RaceUtils.getUserStatus());
        String guestUid = uid();
        assertEquals("guest", db("users/" + guestUid + "/account/type"));
        assertEquals("Guest", db("users/" + guestUid + "/persondata/name"));

        UserAccountActivity a = account("default");
        // With a guest signed in, the title reads user_not_logged_in and the logout button is
        // hidden.
        assertEquals(toast(R.string.user_not_logged_in), ((TextView) a.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.logout).getVisibility());
        click(a, R.id.createAccount);
        type(a, R.id.email, newEmail());
        type(a, R.id.password, "secret123");
        click(a, R.id.okbutton);
        assertEquals(219, shadowOf(a).getResultCode());
        assertEquals(2, RaceUtils.getUserStatus());
        assertEquals(guestUid, uid());
        assertEquals("registered", db("users/" + guestUid + "/account/type"));
    }

    @Test
    public void logOutClearsUserAndLocalFiles() throws Exception {
        register("Lars", newEmail(), "password1");
        // A course file is created so the test can check that logout removes local files.
        File course = new File(ctx.getFilesDir(), "gpsorienteering/courses/Forest(abcdefgh).gpx");
        course.getParentFile().mkdirs();
        assertTrue(course.createNewFile());

        UserAccountActivity a = account("default");
        click(a, R.id.logout);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(auth.getCurrentUser());
        // Reading with the default x tells a stored empty string apart from a removed key: logout
        // leaves both keys set to empty.
        assertEquals("", prefs.getString("username", "x"));
        assertEquals("", prefs.getString("user_email", "x"));
        assertFalse(course.exists());
        assertTrue(a.isFinishing());
    }

    /**
     * Change email must start for request 56, and the new screen is opened from the exact intent
     * it was started with.
     */
    private UserChangeEmailActivity openChangeEmail(UserAccountActivity a) {
        click(a, R.id.change_email);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(56, started.requestCode);
        return open(UserChangeEmailActivity.class, started.intent);
    }

    @Test
    public void changeEmailUpdatesAuthDatabaseAndPrefs() {
        String newAddress = newEmail();
        register("Lars", newEmail(), "password1");
        UserAccountActivity a = account("default");
        UserChangeEmailActivity c = openChangeEmail(a);
        type(c, R.id.email, newAddress);
        type(c, R.id.password, "password1");
        click(c, R.id.okbutton);
        assertTrue(c.isFinishing());
        assertEquals(newAddress, prefs.getString("user_email", ""));
        assertEquals(newAddress, db("users/" + uid() + "/persondata/email"));
        assertTrue(auth.signInWithEmailAndPassword(newAddress, "password1").isSuccessful());
        // Even a RESULT_CANCELED answer must make the account screen show the new address.
        shadowOf(a).receiveResult(new Intent(a, UserChangeEmailActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals(newAddress, ((TextView) a.findViewById(R.id.emailtext)).getText().toString());
    }

    /**
     * Failed tasks are fed straight to the listeners. Account creation and password reset toast
     * the exception message alone, the email update prefixes authentication_failed and a space,
     * and a failed welcome sign-in falls back to login_only.
     */
    @Test
    public void networkFailuresShowTheirMessage() {
        UserAccountActivity a = account("create_account");
        a.onAccountCreated(Tasks.forException(new IOException("Network error")));
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        UserChangeEmailActivity c = open(UserChangeEmailActivity.class, new Intent(ctx, UserChangeEmailActivity.class));
        new EmailUpdateListener(c).onComplete(Tasks.forException(new IOException("Network error")));
        assertEquals(toast(R.string.authentication_failed) + " Network error", ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());

        new ResetPasswordResultListener(new ResetPasswordClickListener(a)).onComplete(Tasks.forException(new IOException("Offline")));
        assertEquals("Offline", ShadowToast.getTextOfLatestToast());
        WelcomeActivity w = open(WelcomeActivity.class, null);
        new SignInMethodListener((WelcomeOkClickListener) w.okListener).onComplete(Tasks.forException(new IOException("Offline")));
        assertEquals("login_only", shadowOf(w).getNextStartedActivityForResult().intent.getStringExtra("action"));
    }

    /**
     * A wrong password keeps the screen open; Cancel then closes it, and the address stays
     * unchanged in preferences and in the database.
     */
    @Test
    public void changeEmailWrongPasswordOrCancelKeepsEmail() {
        String email = newEmail();
        register("Lars", email, "password1");
        UserChangeEmailActivity c = openChangeEmail(account("default"));
        type(c, R.id.email, newEmail());
        type(c, R.id.password, "password2");
        click(c, R.id.okbutton);
        assertEquals(toast(R.string.authentication_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());
        click(c, R.id.cancel);
        assertTrue(c.isFinishing());
        assertEquals(email, prefs.getString("user_email", ""));
        assertEquals(email, db("users/" + uid() + "/persondata/email"));
    }

    /**
     * Delete account must start for request 61.
     */
    private UserDeleteAccountActivity openDelete() {
        UserAccountActivity a = account("default");
        click(a, R.id.delete_account);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(61, started.requestCode);
        return open(UserDeleteAccountActivity.class, started.intent);
    }

    /**
     * The guest must type the delete_guest_keyword resource. REMOVE gets the instruction toast and
     * leaves the guest signed in; the correct keyword signs out, empties the name and closes the
     * screen.
     */
    @Test
    public void guestDeletesAccountWithKeyword() {
        prefs.edit().putString("username", "Guest").commit();
        account("login_anonymous");
        UserDeleteAccountActivity d = openDelete();
        type(d, R.id.keyword, "REMOVE");
        click(d, R.id.okbutton);
        assertEquals(toast(R.string.delete_guest_instruction), ShadowToast.getTextOfLatestToast());
        assertNotNull(auth.getCurrentUser());

        type(d, R.id.keyword, ctx.getString(R.string.delete_guest_keyword));
        click(d, R.id.okbutton);
        assertNull(auth.getCurrentUser());
        assertEquals("", prefs.getString("username", "x"));
        assertTrue(d.isFinishing());
    }

    /**
     * A registered user confirms with the password. Afterwards the same credentials no longer sign
     * in, both preference keys hold empty strings and the screen closes.
     */
    @Test
    public void registeredUserDeletesAccountWithPassword() {
        String email = newEmail();
        register("Lars", email, "password1");
        UserDeleteAccountActivity d = openDelete();
        type(d, R.id.password, "password1");
        click(d, R.id.okbutton);
        assertNull(auth.getCurrentUser());
        assertFalse(auth.signInWithEmailAndPassword(email, "password1").isSuccessful());
        assertEquals("", prefs.getString("username", "x"));
        assertEquals("", prefs.getString("user_email", "x"));
        assertTrue(d.isFinishing());
    }
}
