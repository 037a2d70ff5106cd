package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store's in-app billing service interface: a plain Java
 * interface with only the methods BillingAPI calls, and a Binder-based Stub that a service in the
 * same process hands out. A binder from another process is not supported here.
 */
public interface IInAppBillingService extends IInterface {

	public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** Returns the service behind a binder of this process, or null. */
		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface service = binder.queryLocalInterface(DESCRIPTOR);
			return service instanceof IInAppBillingService ? (IInAppBillingService)service : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
