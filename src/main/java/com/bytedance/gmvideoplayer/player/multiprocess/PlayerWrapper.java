/*
 * Carries a player's playback across processes through BinderStub. Each method crosses as its
 * index in the name-sorted table, so renaming, adding or removing a method moves the indices, and
 * both processes must be built from the same interface.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import android.os.IInterface;
import android.os.RemoteException;

import com.bytedance.gmvideoplayer.player.base.api.PlayOptions;

/**
 * The playback of a player in the player process. Times are in seconds.
 */
public interface PlayerWrapper extends IInterface {
    void play() throws RemoteException;

    void pause() throws RemoteException;

    void stop() throws RemoteException;

    void releaseAll() throws RemoteException;

    void setUrl(String url) throws RemoteException;

    void setSourceWithConfig(String url, PlayOptions config) throws RemoteException;

    /**
     * The factory crosses as a binder, so the player process reads the media bytes back from the
     * game's process through it.
     */
    void setDataSource(BufferSourceFactory factory) throws RemoteException;

    void setMute(boolean mute) throws RemoteException;

    void setLoop(boolean loop) throws RemoteException;

    void seekTo(double seconds) throws RemoteException;

    void setRate(double rate) throws RemoteException;

    void setVolume(float volume) throws RemoteException;

    boolean isPlaying() throws RemoteException;

    float getVolume() throws RemoteException;

    /** An ordinal of DisplayControl.AspectRatio. */
    void setAspectRatio(int ratio) throws RemoteException;

    int getAspectRatio() throws RemoteException;

    double getDuration() throws RemoteException;

    double getPosition() throws RemoteException;

    /**
     * Each listener crosses as its binder, so the player process's calls on it come back into the
     * game's process.
     */
    void addListener(RemotePlayerStateListener listener) throws RemoteException;

    void removeListener(RemotePlayerStateListener listener) throws RemoteException;

    abstract class Stub extends BinderStub implements PlayerWrapper {
        public Stub() {
            super(PlayerWrapper.class);
        }
    }
}
