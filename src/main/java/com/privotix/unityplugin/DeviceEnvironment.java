package com.privotix.unityplugin;

/**
 * 设备环境
 *
 * 由重新打包的 il2cpp 库 (libil2cpp.so, 游戏的 native 引擎) 实现的查询；
 * 库未加载时调用会抛出 UnsatisfiedLinkError
 */
public class DeviceEnvironment {
	// CPU 架构，编号同 CPUArch
	public static native int NativeGetCPUArchitecture();

	// 重新打包的 IL2CPP 版本
	public static native int NativeGetIL2CPPVersion();
}
