package com.google.firebase.auth;

/** STAND-IN for Firebase Auth (no registry serves it): a plain sign-in stand-in. It signs in from the Google ID token it is given, keeps the current user in memory and issues unsigned ID tokens (JWT, alg none) naming that user. */
public class AuthResult {
}
