// Stand-in for Firebase Auth's FirebaseUser: an anonymous user (no e-mail) or an e-mail account,
// with a random unique uid. Its tasks are already complete, like FirebaseAuth's.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    private final String uid = UUID.randomUUID().toString().replace("-", "");
    String email;
    String password;

    FirebaseUser() {
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return email == null;
    }

    /**
     * Succeeds at once here, while the real delete can fail when the last sign-in is not recent
     * enough.
     */
    public Task<Void> delete() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (email != null)
            auth.accounts.remove(FirebaseAuth.key(email));
        if (auth.currentUser == this)
            auth.currentUser = null;
        return Tasks.forResult(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        Task<Void> failure = auth.verify(credential.email, credential.password);
        if (failure != null)
            return failure;
        if (auth.accounts.get(FirebaseAuth.key(credential.email)) != this)
            return FirebaseAuth.fail("ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the previously signed in user.");
        return Tasks.forResult(null);
    }

    // Turns this anonymous user into an e-mail account with the same uid.
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (!isAnonymous())
            return FirebaseAuth.fail("ERROR_PROVIDER_ALREADY_LINKED", "User has already been linked to the given provider.");
        Task<AuthResult> failure = auth.checkNew(credential.email, credential.password, this);
        if (failure != null)
            return failure;
        email = credential.email;
        password = credential.password;
        auth.accounts.put(FirebaseAuth.key(email), this);
        return Tasks.forResult(new AuthResult());
    }

    /**
     * Needs no recent sign-in here, unlike the real service, which can reject the change with
     * ERROR_REQUIRES_RECENT_LOGIN.
     */
    public Task<Void> updateEmail(String newEmail) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        Task<Void> failure = auth.checkNew(newEmail, null, this);
        if (failure != null)
            return failure;
        if (email != null)
            auth.accounts.remove(FirebaseAuth.key(email));
        email = newEmail;
        auth.accounts.put(FirebaseAuth.key(email), this);
        return Tasks.forResult(null);
    }
}
