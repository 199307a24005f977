/*
 * Holds one player hosted in the player process and reached through BinderStub. Surface and frame
 * calls come here, while play, seek and volume go through the PlayerWrapper from getBehaviour.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.Process;
import android.os.RemoteException;
import android.view.Surface;

import com.bytedance.gmvideoplayer.player.base.api.FrameBuffer;

/**
 * One player in the player process: its surface and frames here, its playback in getBehaviour().
 */
public interface MultiProcessPlayer extends IInterface {
    PlayerWrapper getBehaviour() throws RemoteException;

    void setSurface(Surface surface) throws RemoteException;

    Bitmap getFrame() throws RemoteException;

    FrameBuffer getFrameBuffer(boolean autoApply) throws RemoteException;

    void forceDraw() throws RemoteException;

    void release() throws RemoteException;

    void flushUtils() throws RemoteException;

    /** Ends the player process. */
    void closeProcess() throws RemoteException;

    abstract class PlayerStub extends BinderStub implements MultiProcessPlayer {
        public PlayerStub() {
            super(MultiProcessPlayer.class);
        }

        @Override
        public void closeProcess() {
            // Kills the process this stub runs in, so every player and preload service there ends
            // with it, and the caller's binder to it dies.
            Process.killProcess(Process.myPid());
        }
    }
}
