/*
 * SkyStoneManager calls onSuccess for reply code 0 and onFailed for everything else.
 */
package com.cynorix.msdk.core.network;

/**
 * SkyStone 上报的结果
 */
public interface AWSLogCallback {
    void onSuccess();

    void onFailed();
}
