// Stand-in for Firebase Auth's FirebaseAuth: e-mail accounts and anonymous users kept in memory.
// Every task it returns is already complete; its listeners are called on the main thread.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    final Map<String, FirebaseUser> accounts = new HashMap<>(); // by key(e-mail)
    FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    // Keeps a signed-in anonymous user, as the real service does.
    public Task<AuthResult> signInAnonymously() {
        if (currentUser == null || !currentUser.isAnonymous())
            currentUser = new FirebaseUser();
        return Tasks.forResult(new AuthResult());
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Task<AuthResult> failure = verify(email, password);
        if (failure != null)
            return failure;
        currentUser = accounts.get(key(email));
        return Tasks.forResult(new AuthResult());
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        Task<AuthResult> failure = checkNew(email, password, null);
        if (failure != null)
            return failure;
        currentUser = new FirebaseUser();
        currentUser.email = email;
        currentUser.password = password;
        accounts.put(key(email), currentUser);
        return Tasks.forResult(new AuthResult());
    }

    // No mail is sent; only the address is checked.
    public Task<Void> sendPasswordResetEmail(String email) {
        if (!email.contains("@"))
            return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        if (!accounts.containsKey(key(email)))
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        return Tasks.forResult(null);
    }

    public void signOut() {
        currentUser = null;
    }

    // Returns the failed task if email and password do not name an account, else null.
    <T> Task<T> verify(String email, String password) {
        if (!email.contains("@"))
            return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        FirebaseUser user = accounts.get(key(email));
        if (user == null)
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        if (!password.equals(user.password))
            return fail("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
        return null;
    }

    // Returns the failed task if user may not take email and password (null: unchanged), else null.
    <T> Task<T> checkNew(String email, String password, FirebaseUser user) {
        if (!email.contains("@"))
            return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        if (password != null && password.length() < 6)
            return fail("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]");
        FirebaseUser owner = accounts.get(key(email));
        if (owner != null && owner != user)
            return fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        return null;
    }

    static <T> Task<T> fail(String errorCode, String message) {
        return Tasks.forException(new FirebaseAuthException(errorCode, message));
    }

    // E-mail addresses are matched without regard to case.
    static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }
}
