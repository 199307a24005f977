package com.bytedance.gmvideoplayer.player.multiprocess;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Media bytes of the game's process, read from the player process.
 */
public interface BufferSourceFactory extends IInterface {
    long getSize() throws RemoteException;

    /** Up to count bytes from position; reserved is not used. */
    ParcelableBytes read(long position, int reserved, int count) throws RemoteException;

    void close() throws RemoteException;

    abstract class BufferSourceBase extends BinderStub implements BufferSourceFactory {
        public BufferSourceBase() {
            super(BufferSourceFactory.class);
        }
    }
}
