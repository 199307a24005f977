/*
 * Lets the player process ask the game's process, over binder, for the fields of the player it
 * shows. Each call blocks on the other process and may throw RemoteException.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The current player of the game's process, asked from the player process.
 */
public interface IPlayerInfo extends IInterface {
    boolean isReady() throws RemoteException;

    String getTitle() throws RemoteException;

    String getUrl() throws RemoteException;

    String getCoverUrl() throws RemoteException;

    String getDuration() throws RemoteException;

    int getPosition() throws RemoteException;

    boolean isAutoPlay() throws RemoteException;

    List<String> getTags() throws RemoteException;

    List<String> getPlaylist() throws RemoteException;

    /**
     * The game's process extends this to answer; PlayerService wraps the binder it receives at
     * bind time through asInterface.
     */
    abstract class PlayerInfoSource extends BinderStub implements IPlayerInfo {
        public PlayerInfoSource() {
            super(IPlayerInfo.class);
        }

        public static IPlayerInfo asInterface(IBinder binder) {
            return BinderStub.asInterface(binder, IPlayerInfo.class);
        }
    }
}
