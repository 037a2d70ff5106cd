package com.hg.framework;

/**
 * Why an ad request failed. {@link AdManager#fireOnRequestAdFailure} sends the ordinal to the native
 * side, so the order is part of the contract with it.
 */
public enum AdError {
	AD_ERROR_UNKNOWN,
	AD_ERROR_INVALID_REQUEST,
	AD_ERROR_NETWORK,
	AD_ERROR_NO_FILL,
}
