package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth, a sign-in service that is not rebuilt here. The signed-in user is the
 * one whose email the system property {@code firebase.auth.email} gives; unset, no one is signed in.
 */
public class FirebaseAuth {

    public static FirebaseAuth getInstance() {
        return new FirebaseAuth();
    }

    public FirebaseUser getCurrentUser() {
        String email = System.getProperty("firebase.auth.email");
        return email == null ? null : new FirebaseUser(email);
    }
}
