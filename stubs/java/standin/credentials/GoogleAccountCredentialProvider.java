/*
 * Unlike the Play services provider, which lets the user pick an account and returns an ID token
 * signed by Google, this stub answers with no UI and builds an unsigned token (alg none) from the
 * stub.google.account property.
 */
package standin.credentials;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/**
 * STAND-IN for Google's sign-in credential provider (Play services): a plain sign-in stand-in
 * that the real androidx.credentials library loads from the app manifest. A Sign in with Google
 * request gets a GoogleIdTokenCredential for the account named by the system property
 * stub.google.account (an e-mail); with none set it answers "no credentials".
 */
public class GoogleAccountCredentialProvider implements CredentialProvider {

    public GoogleAccountCredentialProvider(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        // Always true here, whereas the real provider depends on Play services being present.
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String email = System.getProperty("stub.google.account", "");
        boolean google = false;
        for (CredentialOption option : request.getCredentialOptions()) {
            google |= option instanceof GetSignInWithGoogleOption;
        }
        if (!google || email.isEmpty()) {
            executor.execute(() -> callback.onError(new NoCredentialException("No credentials available.")));
            return;
        }
        try {
            String name = email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
            JSONObject claims = new JSONObject().put("sub", email).put("email", email).put("name", name)
                    .put("iat", System.currentTimeMillis() / 1000);
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            String token = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                    + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), flags) + ".";
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                    .setId(email).setDisplayName(name).setIdToken(token).build();
            GetCredentialResponse response = new GetCredentialResponse(new CustomCredential(
                    GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential.getData()));
            executor.execute(() -> callback.onResult(response));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new NoCredentialException(String.valueOf(e))));
        }
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        // The Play services provider can save passwords and passkeys, but here every create
        // request fails.
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Not supported.")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
