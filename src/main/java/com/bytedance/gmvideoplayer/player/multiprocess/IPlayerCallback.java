package com.bytedance.gmvideoplayer.player.multiprocess;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Replies of the player process to the game's process, by key.
 */
public interface IPlayerCallback extends IInterface {
    void onCallback(String key, String json) throws RemoteException;

    void onCallbackWithCode(String key, int code, String json) throws RemoteException;

    abstract class CallbackStub extends BinderStub implements IPlayerCallback {
        public CallbackStub() {
            super(IPlayerCallback.class);
        }
    }
}
