/*
 * Lets native code be scheduled as a Runnable: run hands the stored handle back to nativeRun.
 */
package com.privotix.base;

public class RunnableTask implements Runnable {
    private long nativePtr;

    public RunnableTask(long nativePtr) {
        this.nativePtr = nativePtr;
    }

    @Override
    public void run() {
        nativeRun(nativePtr);
    }

    public native void nativeRun(long nativePtr);
}
