// Stand-in for Firebase Auth's AuthResult: the result of a sign-in; callers never read it.
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
