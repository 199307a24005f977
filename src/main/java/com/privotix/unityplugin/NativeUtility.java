package com.privotix.unityplugin;

/**
 * 调用游戏 native 引擎登记的函数指针 (由游戏的 native 库实现)
 */
public class NativeUtility {
	public static native void invokeFunctionPointerLongLong(long functionPointer, long arg0, long arg1);
}
