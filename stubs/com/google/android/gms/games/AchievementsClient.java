// Stand-in for Play Games Services v2 (not served): prints each unlock; the achievements screen is a
// plain intent.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class AchievementsClient {
    public Task<Intent> getAchievementsIntent() {
        return PlayGames.whenSignedIn(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    public void unlock(String achievementId) {
        if (!PlayGames.sSignedIn) {
            return;
        }
        System.out.println("PlayGames unlock " + achievementId);
    }
}
