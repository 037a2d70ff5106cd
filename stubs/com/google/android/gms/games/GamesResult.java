package com.google.android.gms.games;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in (not Google's API): the base of the answers of the games stand-in, a real
 * {@link Result} with its real {@link Status}.
 */
public class GamesResult implements Result {

	private final Status mStatus;

	public GamesResult(int statusCode) {
		mStatus = new Status(statusCode);
	}

	@Override
	public Status getStatus() {
		return mStatus;
	}
}
