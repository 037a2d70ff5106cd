/*
 * Minimal message receiver that only reports the manager name it was built with.
 */
package com.hg.framework;

public class NativeProxy implements INativeMessageReceiver {

	private String mManagerName;
	
	public NativeProxy(String managerName) {
		mManagerName = managerName;
	}
	
	@Override
	public String getManagerName() {
		return mManagerName;
	}

}
