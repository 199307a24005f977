// Stand-in for Play Games Services v2 (a sign-in service, not served): one player on this device, signed
// out until GamesSignInClient.signIn(); answers through the served Tasks API.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Random;

public final class PlayGames {
    static boolean sSignedIn = false;
    static String sPlayerId;
    static final Random sRandom = new Random();

    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    static synchronized void signIn() {
        sSignedIn = true;
        if (sPlayerId == null) {
            sPlayerId = "g" + Long.toUnsignedString(sRandom.nextLong());
        }
    }

    /** The value when signed in, else the failure that Play Games gives a signed-out player. */
    static <T> Task<T> whenSignedIn(T value) {
        return sSignedIn ? Tasks.forResult(value) : Tasks.<T>forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }
}
