package com.hg.framework;

import com.hg.engine.NativeEngine;

/** The native callbacks the engine stand-in received, as short text for the currency tests. */
class NativeCalls {

	/** One callback as {@link #take} writes it: method name, identifier and arguments. */
	static String call(Enum<?> method, String identifier, Object... args) {
		StringBuilder text = new StringBuilder(method.name()).append(' ').append(identifier);
		for (Object arg : args) {
			text.append(' ').append(arg instanceof Enum ? ((Enum<?>) arg).ordinal() : arg);
		}
		return text.append(';').toString();
	}

	/** The callbacks received since the last take, methods named from the given enum, then forgets them. */
	static String take(Class<? extends Enum<?>> methods) {
		StringBuilder text = new StringBuilder();
		synchronized (NativeEngine.calls) {
			for (NativeEngine.Call call : NativeEngine.calls) {
				text.append(call(methods.getEnumConstants()[call.callbackMethod], call.identifier, (Object[]) (call.args == null ? new String[0] : call.args)));
			}
			NativeEngine.calls.clear();
		}
		return text.toString();
	}
}
