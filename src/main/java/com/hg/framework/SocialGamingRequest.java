/*
 * Holds one social gaming request: a gift or a wish from a sender to a receiver, with an optional
 * byte payload and a consumed flag, all fixed at construction. createNativeRequest hands all seven
 * values to SocialGamingManager in constructor order, and the request identifier is the only value
 * readable back.
 */
package com.hg.framework;

public class SocialGamingRequest {
	// **********************************************************************************************************
	// **** Public Constants Declaration
	// **********************************************************************************************************

	// **** Public Enums Declaration
	public enum RequestType {
		UNKNOWN,
		GIFT,
		WISH
	}

	// **********************************************************************************************************
	// **** Constructors
	// **********************************************************************************************************

	public SocialGamingRequest(String moduleIdentifier, String requestIdentifier, String sender, String receiver, RequestType requestType, byte[] requestData, boolean isConsumed) {
		super();
		// None of the constructor arguments is checked, so null values are stored and later
		// forwarded exactly as given.
		mModuleIdentifier = moduleIdentifier;
		mRequestIdentifier = requestIdentifier;
		mSender = sender;
		mReceiver = receiver;
		mRequestType = requestType;
		// The array reference is kept, not copied, so changes the caller makes to it afterwards
		// show up in what createNativeRequest passes on.
		mRequestData = requestData;
		mIsConsumed = isConsumed;
	}

	// **********************************************************************************************************
	// **** Public Funtions
	// **********************************************************************************************************

	/**
	 * Create the request
	 */
	public void createNativeRequest() {
		// Nothing in this class changes the fields, so each call fires the same values again;
		// repeated calls are not filtered out here.
		SocialGamingManager.fireOnCreateNativeRequest(mModuleIdentifier, mRequestIdentifier, mSender, mReceiver, mRequestType, mRequestData, mIsConsumed);
	}

	// **********************************************************************************************************
	// **** Getter Functions
	// **********************************************************************************************************

	public String getRequestIdentifier() {
		return mRequestIdentifier;
	}

	// **********************************************************************************************************
	// **** Private Variables Declaration
	// **********************************************************************************************************
	// general
	private String mModuleIdentifier;
	// request identifier
	private String mRequestIdentifier;
	// request data
	private String mSender;
	private String mReceiver;
	private RequestType mRequestType;
	private byte[] mRequestData;
	// consume status
	private boolean mIsConsumed;
}
