package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;


/** STAND-IN for Firebase Auth (no registry serves it): a plain sign-in stand-in. It signs in from the Google ID token it is given, keeps the current user in memory and issues unsigned ID tokens (JWT, alg none) naming that user. */
public class FirebaseUser {

    private final String uid;
    private final String email;
    private final String displayName;
    private final String photoUrl;

    FirebaseUser(String uid, String email, String displayName, String photoUrl) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null || photoUrl.isEmpty() ? null : Uri.parse(photoUrl);
    }

    /** A fresh ID token for this user: an unsigned JWT whose sub is the uid. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        try {
            JSONObject claims = new JSONObject().put("sub", uid).put("email", email)
                    .put("name", displayName).put("iat", System.currentTimeMillis() / 1000);
            return Tasks.forResult(new GetTokenResult(FirebaseAuth.jwt(claims)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Succeeds when the credential's token names this user. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        JSONObject claims = FirebaseAuth.claims(credential.idToken);
        if (claims != null && email.equals(claims.optString("email"))) return Tasks.forResult(null);
        return Tasks.forException(new IllegalArgumentException("The credential does not match the user."));
    }

    /** Deletes this user: it is signed out. */
    public Task<Void> delete() {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }
}
