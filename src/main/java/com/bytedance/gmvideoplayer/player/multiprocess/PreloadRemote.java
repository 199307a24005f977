/*
 * Drives the game's PreloadService across processes: PlayerService's PreloadStub serves these
 * calls, and a caller reaches it through a BinderStub proxy.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import android.os.IInterface;
import android.os.RemoteException;

import com.bytedance.gmvideoplayer.player.base.preload.PreloadCallback;

/**
 * A PreloadService living in the player process.
 */
public interface PreloadRemote extends IInterface {
    /**
     * The callback crosses as a Parcelable copy holding the cache directory, size and age.
     */
    void startPreload(PreloadCallback callback) throws RemoteException;

    /** The reply for key comes once, to callback. */
    void registerTask(String key, IPlayerCallback callback) throws RemoteException;

    String getConfigString(String key) throws RemoteException;

    float getConfigFloat(String key) throws RemoteException;

    void destroy() throws RemoteException;

    abstract class Stub extends BinderStub implements PreloadRemote {
        public Stub() {
            super(PreloadRemote.class);
        }
    }
}
