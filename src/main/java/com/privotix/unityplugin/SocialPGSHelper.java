/*
 * Wraps the Play Games Services clients for one host activity: it checks sign-in, fetches a server
 * auth code and the current player id, submits scores, unlocks achievements and opens the
 * leaderboard and achievement screens. Every Play Games call is routed through runOnUiThread, so
 * it runs on the main thread. isAuthenticated is the entry point: an authenticated result sets
 * mIsAuthenticated and starts requestServerSideAccess and getPlayerId, and each of these stores
 * its result in a field and forwards it to the listener. The score, achievement and screen methods
 * return early unless that flag is true, so isAuthenticated must first complete with true.
 * Failures and thrown errors are reported as false or null instead of being rethrown.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * Helper class for checking Play Games authentication, showing leaderboards and achievements,
 * submitting scores and retrieving the player id.
 * Results of the asynchronous calls are reported through {@link PGSListener}
 * (onAuthenticated, onRequestServerSideAccess, onGetPlayerId).
 */

public class SocialPGSHelper {
    /**
     * Each callback may receive false or null when the underlying task failed or threw. A callback
     * fires only if a listener is set at the moment the result arrives.
     */
    public interface PGSListener {
        void onAuthenticated(boolean isAuthenticated);
        void onRequestServerSideAccess(String code);
        void onGetPlayerId(String playerId);
    }

    /**
     * May stay null; results are then still stored in the fields, but nobody is notified.
     */
    private PGSListener mPGSListener;

    /**
     * Used both to obtain every Play Games client and to launch the screen intents with
     * startActivityForResult.
     */
    private Activity mActivity = null;
    /**
     * Last server auth code received; set to null after a failed or throwing request and
     * overwritten on each call.
     */
    private String mAuthenticationCode;
    /**
     * Last player id received; null after a failure and overwritten on each call.
     */
    private String mPlayerId;
    /**
     * Gates all logging; when false, caught errors are swallowed with no trace.
     */
    private boolean mDebug;
    /**
     * Passed as the server client id to requestServerSideAccess.
     */
    private String mClientId = "";
    /**
     * Written only by onAuthenticatedResult; while it is false, submitScore, showLeaderboard,
     * showAchievements and unlockAchievement do nothing.
     */
    private boolean mIsAuthenticated = false;

    // Request codes we use when invoking an external activity.
    private static final int RC_ACHIEVEMENT_UI = 9003;
    /**
     * Request codes handed to startActivityForResult, so the host activity can recognise these
     * screens in onActivityResult.
     */
    private static final int RC_LEADERBOARD_UI = 9004;
    private static final String TAG = "MLSDK-PGSHelper";

    /**
     * The cast throws ClassCastException if the context is not an Activity, for example an
     * application context.
     */
    public SocialPGSHelper(Context context, String clientId) {
        mActivity = (Activity)context;
        mClientId = clientId;

    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public void setPGSListener(PGSListener listener) {
        mPGSListener = listener;
    }

    /**
     * Bound to the main looper, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Runs directly when already on the main thread, otherwise posts to it.
    private void runOnUiThread(Runnable runnable) {
        // Looper.myLooper() is null on a thread without a looper, so it is checked before the
        // threads are compared. On the main thread the runnable runs inline, which means listener
        // callbacks can fire before the public method returns.
        if (Looper.myLooper() != null && Looper.myLooper().getThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    // Checks whether the user is authenticated with Play Games.
    // The result is reported through onAuthenticatedResult().
    public void isAuthenticated(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Errors thrown while getting the client or registering the listener are caught
                // here and reported as not authenticated.
                try{
                    PlayGames.getGamesSignInClient(mActivity).isAuthenticated()
                            .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                                @Override
                                public void onComplete(Task<AuthenticationResult> task) {
                                    // Already on the main thread here, so this wrapper runs the
                                    // body inline rather than posting it.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run(){
                                            if (task.isSuccessful()) {
                                                AuthenticationResult result = task.getResult();

                                                // A successful task with no result is handled the
                                                // same way as a signed-out user.
                                                if(result == null){
                                                    if(mDebug){
                                                        Log.d(TAG, "isAuthenticated, onComplete, result is null");
                                                    }
                                                    onAuthenticatedResult(false);
                                                    return;
                                                }

                                                onAuthenticatedResult(result.isAuthenticated());
                                                if(mDebug){
                                                    // Reads the field that onAuthenticatedResult has
                                                    // just set, so it logs the same value the listener
                                                    // received.
                                                    Log.d(TAG, "isAuthenticated, onComplete, isAuthenticated: " + mIsAuthenticated);
                                                }
                                            }
                                            else{
                                                if(mDebug){
                                                    Log.d(TAG, "isAuthenticated, onComplete, failed");
                                                }
                                                onAuthenticatedResult(false);
                                            }
                                        }
                                    });
                                }
                            });
                }catch (Throwable e){
                    if(mDebug){
                        Log.e(TAG, "isAuthenticated, Throwable: " + e.toString());
                    }
                    onAuthenticatedResult(false);
                }
            }
        });
    }

    public void requestServerSideAccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    // The false argument asks for a code without forcing a token refresh; the code
                    // arrives through onRequestServerSideAccessResult.
                    PlayGames.getGamesSignInClient(mActivity).requestServerSideAccess(mClientId, false)
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    if (task.isSuccessful()) {
                                        // The code is stored before the debug line, so the log
                                        // reports whether a non-null code arrived.
                                        onRequestServerSideAccessResult(task.getResult());
                                        if(mDebug){
                                            Log.d(TAG, "requestServerSideAccess, onComplete, " +
                                                    "authentication Code received: " + (mAuthenticationCode != null));
                                        }
                                    }
                                    else{
                                        if(mDebug){
                                            Log.d(TAG, "requestServerSideAccess, onComplete, failed!");
                                        }
                                        onRequestServerSideAccessResult(null);
                                    }
                                }
                            });
                }catch (Throwable e){
                    if(mDebug){
                        Log.e(TAG, "requestServerSideAccess, Throwable: " + e.toString());
                    }
                    onRequestServerSideAccessResult(null);
                }
            }
        });
    }

    public void getPlayerId(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Same pattern as requestServerSideAccess: a success forwards the id, and
                    // failure or an exception forwards null.
                    PlayGames.getPlayersClient(mActivity).getCurrentPlayerId()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    if (task.isSuccessful()) {
                                        onGetPlayerId(task.getResult());
                                        if(mDebug){
                                            // Logs mPlayerId, which onGetPlayerId has already
                                            // updated.
                                            Log.d(TAG, "printAccountInfo, onComplete, playerId: " + mPlayerId);
                                        }
                                    }
                                    else{
                                        if(mDebug){
                                            Log.d(TAG, "printAccountInfo, onComplete, failed");
                                        }
                                        onGetPlayerId(null);
                                    }
                                }
                            });
                }catch (Throwable e){
                    if(mDebug){
                        Log.e(TAG, "getPlayerId, Throwable: " + e.toString());
                    }
                    onGetPlayerId(null);
                }
            }
        });
    }

    // Stores the authentication state; when authenticated, also requests the
    // server auth code and the player id before notifying the listener.
    private void onAuthenticatedResult(final boolean isAuthenticated) {
        // The flag is set before the follow-up requests and before the listener runs, so a
        // listener that calls submitScore from onAuthenticated already passes the check. The two
        // follow-up results have no fixed order relative to onAuthenticated: a synchronous
        // exception delivers them first, and a normal completion delivers them later. Each true
        // result repeats both requests.
        mIsAuthenticated = isAuthenticated;
        if (mIsAuthenticated){
            requestServerSideAccess();
            getPlayerId();
        }
        // With no listener, the follow-up requests above still run and fill their fields.
        if(mPGSListener == null){
            return;
        }
        mPGSListener.onAuthenticated(isAuthenticated);
    }

    private void onRequestServerSideAccessResult(String code) {
        // A null code marks a failure and replaces any earlier code.
        mAuthenticationCode = code;
        if(mPGSListener == null){
            return;
        }
        mPGSListener.onRequestServerSideAccess(code);

    }
    private void onGetPlayerId(String playerId){
        // Null after a failure, replacing any earlier id.
        mPlayerId = playerId;
        if(mPGSListener == null){
            return;
        }
        mPGSListener.onGetPlayerId(playerId);
    }


    /**
     * Submits the score to the leaderboard.
     * Does nothing if the user is not authenticated or the score is not a valid long.
     * @param leaderboardID the leaderboardID you are submitting to
     * @param score         the score you are submitting as a string
     */
    public void submitScore(final String leaderboardID, String score) {

        // This check and the parsing below run on the caller's thread, before anything is
        // dispatched to the main thread.
        if (!mIsAuthenticated)
        {
            if(mDebug){
                Log.d(TAG, "submitScore, isSignedIn: false");
            }
            return;
        }

        final long scoreValue;
        try {
            // "1500" becomes 1500L. "15.5", "", null and numbers outside the long range throw, and
            // the score is then dropped with nothing reported.
            scoreValue = Long.parseLong(score);
        } catch (Exception e) {
            if(mDebug){
                Log.d(TAG, "submitScore, score data Type Error(Long expected), Exception:" + e.toString());
            }
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // submit score to Google Play Games
                    PlayGames.getLeaderboardsClient(mActivity).submitScore(leaderboardID, scoreValue);
                } catch (Throwable e) {
                    if(mDebug){
                        Log.e(TAG, "submitScore, Throwable: " + e.toString());
                    }
                }
            }
        });
    }


    /**
     * Shows a leaderboard, or all leaderboards.
     * Requires authorization
     *
     * @param leaderboardID the id of the leaderboard (optional). If empty, all leaderboards are shown
     */
    public void showLeaderboard(final String leaderboardID) {
        // The authentication check comes before any client is created.
        if (!mIsAuthenticated){
            if(mDebug){
                Log.d(TAG, "showLeaderboard, isSignedIn: false");
            }
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // TextUtils.isEmpty is true for both null and "", so either one opens the list
                    // of all leaderboards; "abc" opens that single board.
                    Task<Intent> intentTask =
                            (TextUtils.isEmpty(leaderboardID))
                                    ? PlayGames.getLeaderboardsClient(mActivity).getAllLeaderboardsIntent()
                                    : PlayGames.getLeaderboardsClient(mActivity).getLeaderboardIntent(leaderboardID);

                    // Only success is handled; if the intent task fails, nothing is logged and no
                    // screen appears.
                    intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(final Intent intent) {
                            // Task success listeners registered without an executor run on the
                            // main thread, so this normally runs inline.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // launch the intent to show the leaderboard
                                    try {
                                        // Launch failures, for example when the activity is
                                        // finishing, are caught and at most logged.
                                        mActivity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                                    } catch (Throwable e) {
                                        if(mDebug){
                                            Log.e(TAG, "showLeaderboard, Throwable: " + e.toString());
                                        }
                                    }
                                }
                            });
                        }
                    });
                } catch (Throwable e) {
                    if(mDebug){
                        Log.e(TAG, "showLeaderboard, Throwable: " + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Shows the achievements
     * Requires authorization
     */
    public void showAchievements() {
        if (!mIsAuthenticated){
            if(mDebug){
                Log.d(TAG, "showAchievements, isSignedIn: false");
            }
            return;
        }


        // The outer catch covers errors from runOnUiThread itself; the body can also throw
        // synchronously because it runs inline on the main thread, but the inner catch handles
        // those.
        try{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // show achievements UI
                        PlayGames.getAchievementsClient(mActivity).getAchievementsIntent()
                                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                    @Override
                                    public void onSuccess(final Intent intent) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // launch the intent to show the achievements
                                                try{
                                                    // This catches Exception rather than Throwable, so
                                                    // Errors thrown while launching propagate out of the
                                                    // runnable.
                                                    mActivity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                                                }catch(Exception e){
                                                    if(mDebug){
                                                        Log.e(TAG, "showAchievements, Exception: " + e.toString());
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                    } catch (Throwable e){
                        if(mDebug){
                            Log.e(TAG, "showAchievements, Throwable: " + e.toString());
                        }
                    }
                }
            });
        }catch (Throwable e){
            if(mDebug){
                Log.e(TAG, "showAchievements, Throwable: " + e.toString());
            }
        }

    }

    //Registers an achievement as unlocked for the user
    public void unlockAchievement(final String achieveID) {
        // Unlocks requested before authentication are discarded, not queued.
        if (!mIsAuthenticated)
        {
            if(mDebug){
                Log.d(TAG, "unlockAchievement, isSignedIn: false");
            }
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fire-and-forget like submitScore; the result of the unlock is not observed.
                    PlayGames.getAchievementsClient(mActivity).unlock(achieveID);
                } catch (Throwable e) {
                    if(mDebug){
                        Log.e(TAG, "unlockAchievement, Throwable: " + e.toString());
                    }
                }
            }
        });
    }

}
