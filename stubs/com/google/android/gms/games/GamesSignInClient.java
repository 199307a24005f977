// Stand-in for Play Games Services v2 (not served): sign-in state; signIn signs the player in at once.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.sSignedIn));
    }

    public Task<AuthenticationResult> signIn() {
        PlayGames.signIn();
        return isAuthenticated();
    }

    /** A one-time server auth code for the game's server (clientId). */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        return PlayGames.whenSignedIn("4/" + Long.toHexString(PlayGames.sRandom.nextLong()));
    }
}
