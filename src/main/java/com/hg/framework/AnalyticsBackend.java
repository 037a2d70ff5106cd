package com.hg.framework;

/**
 * An analytics service behind {@link AnalyticsManager}, created by reflection from its class name
 * with a (String moduleIdentifier, HashMap params) constructor. The manager runs every call on the
 * UI thread.
 */
public interface AnalyticsBackend {

	public void init();

	public void dispose();

	public void logEvent(String eventId);

	public void logEventWithValue(String eventId, int value);

	public void logEventWithParameters(String eventId, String eventAction, String eventLabel);

	public void logEventWithParametersAndValue(String eventId, String eventAction, String eventLabel, int value);

	public void logTimedEvent(String eventId);

	public void logTimedEventWithParameters(String eventId, String eventAction, String eventLabel);

	public void endTimedEvent(String eventId);

	public void enterView(String viewId);

	public void trackEcommerceEvent(String orderId, String storeName, double price, String itemIdentifier,
			String itemName, String itemCurrency, int quantity);
}
