// Stand-in for Firebase Auth's FirebaseAuthException: a failure with an error code such as
// ERROR_USER_NOT_FOUND, ERROR_WRONG_PASSWORD or ERROR_EMAIL_ALREADY_IN_USE.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    private final String errorCode;

    FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
