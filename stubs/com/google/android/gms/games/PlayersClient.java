// Stand-in for Play Games Services v2 (not served): the signed-in player's id.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient {
    public Task<String> getCurrentPlayerId() {
        return PlayGames.whenSignedIn(PlayGames.sPlayerId);
    }
}
