package com.hg.framework;

/**
 * A receiver of messages from the native engine, known by the name of its manager.
 */
public interface INativeMessageReceiver {

	public String getManagerName();
}
