/*
 * The binder form of PlayerStateListener, with the same three calls, through which the player
 * process reports state, load and video size back. Each call blocks until the game's process
 * returns.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * A PlayerStateListener of the game's process, called from the player process.
 */
public interface RemotePlayerStateListener extends IInterface {
    void onPlayerStateChanged(int state, int subState, String msg) throws RemoteException;

    void onLoadStateChanged(int loadState) throws RemoteException;

    void onVideoSizeChanged(int width, int height) throws RemoteException;

    abstract class Stub extends BinderStub implements RemotePlayerStateListener {
        public Stub() {
            super(RemotePlayerStateListener.class);
        }
    }
}
