package com.bytedance.gmvideoplayer.player.multiprocess;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The player process, as PlayerService hands it to a bound client.
 */
public interface MultiProcessService extends IInterface {
    void syncCommonSettings(Bundle settings) throws RemoteException;

    void syncPlayerSettings(Bundle snapshot) throws RemoteException;

    /** A player of the named IPlayer class, living in the player process. */
    MultiProcessPlayer createPlayer(String className) throws RemoteException;

    /** The preload service of the named PreloadService class, one per class. */
    PreloadRemote getPreloadService(String className) throws RemoteException;

    abstract class PlayerServiceStub extends BinderStub implements MultiProcessService {
        public PlayerServiceStub() {
            super(MultiProcessService.class);
        }

        public static MultiProcessService asInterface(IBinder binder) {
            return BinderStub.asInterface(binder, MultiProcessService.class);
        }
    }
}
