package com.hg.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.hgutil.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * This class takes care of method calls from C++ to Java that have no associated object.
 * <p>
 * Callback methods from called native methods are defined in an internal orderly enumeration
 * {@link CallbackMethods}.
 */
public class FrameworkWrapper
{
	/**
	 * The intent extra key holding the identifier of a scheduled notification.
	 */
	public static final String EXTRA_NOTIFICATION_ID = "com.hg.framework.NOTIFICATION_IDENTIFIER";
	
	/**
	 * The extra notification data.
	 */
	public static final String EXTRA_NOTIFICATION = "com.hg.framework.NOTIFICATION_DATA";
	
	/**
	 * The cached package name.
	 */
	private static String sPackageName = null;
	
	/**
	 * The cached version name.
	 */
	private static String versionName = null;
	
	/**
	 * Indicates whether the vibration hardware is available.
	 */
	private static boolean isVibraSupported = false;
	
	/**
	 * Indicates whether the 'vibraSupported' state has been queried.
	 * see {@link #isVibraSupported}
	 */
	private static boolean hasCheckedVibraSupport = false;
	
	
	/**
	 * Adds a view to the application.
	 * @param view the view to add
	 */
	public static void addView(View view)
	{
		((Application)getActivity()).getLayout().addView(view);
	}
	
	/**
	 * Returns whether the given permission is allowed for this application.
	 * 
	 * @param permission
	 *            the name of the permission to check
	 * @return {@code true} if that permission has been granted to this application, {@code false} otherwise
	 */
	private static boolean checkPermission(String permission)
	{
		// Checks the permission of this process (or of an IPC caller), not a runtime user prompt.
		return getActivity().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Copies the contents of a file.
	 * @param in The source file.
	 * @param out The destination file.
	 * @return {@code true} if the file was copied successfully, {@code false} otherwise.
	 */
	private static boolean copyFile(File in, File out)
	{
		FileInputStream input = null;
		FileOutputStream output = null;
		
		try
		{
			input = new FileInputStream(in);
			// The destination is truncated, not appended to. After an IOException, partial content
			// may remain in it.
			output = new FileOutputStream(out, false);
			byte[] buffer = new byte[1024];
			int read;
			// read returns -1 at end of stream. Stopping on 0 as well also ends the loop.
			while ((read = input.read(buffer)) > 0)
			{
				output.write(buffer, 0, read);
			}
			return true;
		}
		catch (IOException e)
		{
		}
		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
				}
			}
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return false;
	}
	
	/**
	 * Display a modal system-dialog with one or two custom-buttons. Callback is delivered onButtonClicked/onCanceled.
	 * The first button is the positive, second is the negative (only available when a text for the second button is
	 * delivered).
	 * 
	 * @param callbackObject
	 *            the target native object id that should receive the callback
	 * @param callbackIdentifier
	 *            the native callback identifier will be delivered as argument id in the callback
	 * @param title
	 *            The title for the alert.
	 * @param message
	 *            The message for the alert.
	 * @param defaultButtonText
	 *            The text for the first button.
	 * @param cancelButtonText
	 *            The text for the second button. If null, no second button is shown.
	 */
	public static void displaySystemDialog(final int callbackObject, final int callbackIdentifier,
		final String title, final String message, final String defaultButtonText, final String cancelButtonText)
	{
		// Dialogs must be built and shown on the UI thread. Native callers may be on any thread.
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(title);
				builder.setMessage(message);
				
				builder.setPositiveButton(defaultButtonText, new OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// A callback object of 0 means no native receiver, so no callback is
						// fired.
						if (callbackObject != 0)
						{
							NativeMessageHandler.fireNativeCallback(callbackObject, callbackIdentifier, "",
								new String[] {"1"});
						}
					}
				});
				
				if (cancelButtonText != null)
				{
					builder.setNegativeButton(cancelButtonText, new OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (callbackObject != 0)
							{
								NativeMessageHandler.fireNativeCallback(callbackObject, callbackIdentifier, "",
									new String[] {"0"});
							}
						}
					});
				}
				builder.setOnCancelListener(new OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// With only one button, a back press counts as that button ("1"). With two
						// buttons it counts as the negative one ("0").
						String returnVal = (cancelButtonText == null) ? "1" : "0";
						if (callbackObject != 0)
						{
							NativeMessageHandler.fireNativeCallback(callbackObject, callbackIdentifier, "",
								new String[] {returnVal});
						}
					}
				});
				
				builder.create();
				builder.show();
			}
		});
	}
	
	/**
	 * Formats a timestamp to a localized short date, such as "5/24/11".
	 * 
	 * @param timestamp The timestamp to format.
	 * @return The date in form "5/24/11".
	 */
	public static String formatTimestampToLocalizedDate(long timestamp)
	{
		// The timestamp is in milliseconds since the epoch. Formatting uses the default locale and
		// time zone.
		Date startDate = new Date(timestamp);
		return DateFormat.getDateInstance(DateFormat.SHORT).format(startDate);
	}
	
	/**
	 * Formats a timestamp to a localized date such as "May 20, 2011 9:51 PM".
	 * 
	 * @param timestamp The timestamp to format.
	 * @return The date in form "May 20, 2011 9:51 PM".
	 */
	public static String formatTimestampToLocalizedDateLong(long timestamp)
	{
		Date startDate = new Date(timestamp);
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
		return dateFormat.format(startDate);
	}
	
	/**
	 * Returns the current Activity of the application.
	 * 
	 * @return the current Activity of the application.
	 */
	public static Activity getActivity()
	{
		// Every helper here depends on the cocos2dx Application singleton being the current
		// Activity.
		return Application.getInstance();
	}
	
	/**
	 * Returns the AssetManager for accessing files contained in the application .apk.
	 * 
	 * @return The corresponding AssetManager.
	 */
	public static AssetManager getAssetManager()
	{
		return getActivity().getAssets();
	}
	
	/**
	 * Get the value of the property with the specified key.
	 * 
	 * @param key
	 *            The property key
	 * @param properties
	 *            The preference storage.
	 * @param defaultValue
	 *            the value to return if the key is missing
	 * @return the value of the property as a {@code boolean}, or the default value if it is not set
	 */
	public static boolean getBooleanProperty(String key, HashMap<String, String> properties, boolean defaultValue)
	{
		// parseBoolean never throws. Any present value other than "true" (ignoring case) yields
		// false, not the default.
		String stringProperty = getStringProperty(key, properties, null);
		if (stringProperty != null)
		{
			try
			{
				defaultValue = Boolean.parseBoolean(stringProperty);
			}
			catch (NumberFormatException e)
			{
			}
		}
		return defaultValue;
	}
	
	/**
	 * Returns the currently active locale string.
	 * 
	 * @return The locale given back as a string in java-notation, such as <code>de_DE</code>.
	 */
	public static String getCurrentLocale()
	{
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		
		// replace deprecated language codes
		if ("in".equals(language))
		{
			language = "id";
		}
		else if ("ji".equals(language))
		{
			language = "yi";
		}
		else if ("iw".equals(language))
		{
			language = "he";
		}
		
		return language + "_" + locale.getCountry();
	}
	
	/**
	 * Returns the device name (i.e. model name).
	 * 
	 * @return the device name (i.e. model name).
	 */
	public static String getDeviceName()
	{
		return Build.MODEL;
	}
	
	/**
	 * Returns the display density of this device.
	 * 
	 * @return the display density of this device in dpi.
	 */
	public static float getDisplayDensity()
	{
		// densityDpi is an int widened to float, for example 480.0.
		return getDisplayMetrics().densityDpi;
	}
	
	/**
	 * Returns the display metrics of this device.
	 * 
	 * @return the display metrics.
	 */
	@SuppressLint("NewApi")
	public static DisplayMetrics getDisplayMetrics()
	{
		DisplayMetrics dm = new DisplayMetrics();
		// getRealMetrics exists from API 17 and includes system decoration areas. Older devices
		// fall back to getMetrics, which excludes them.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		}
		else
		{
			getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		}
		return dm;
	}
	
	/**
	 * Returns the root of the external storage path.
	 * 
	 * @return The root of the external storage path.
	 */
	public static String getExternalStorageDirectory()
	{
		File storageDirectory = Environment.getExternalStorageDirectory();
		return storageDirectory.getPath();
	}
	
	/**
	 * Get the value of the property with the specified key.
	 * 
	 * @param key
	 *            the key for the property
	 * @param properties
	 *            The preference storage.
	 * @param defaultValue
	 *            the value to return if the key is missing
	 * @return the value of the property as a {@code float}, or the default value if it is not set
	 */
	public static float getFloatProperty(String key, HashMap<String, String> properties, float defaultValue)
	{
		String stringProperty = getStringProperty(key, properties, null);
		if (stringProperty != null)
		{
			try
			{
				defaultValue = Float.parseFloat(stringProperty);
			}
			catch (NumberFormatException e)
			{
			}
		}
		return defaultValue;
	}
	
	/**
	 * Get the value of the property with the specified key.
	 * 
	 * @param key
	 *            the key for the property
	 * @param properties
	 *            The preference storage.
	 * @param defaultValue
	 *            the value to return if the key is missing
	 * @return the value of the property as an {@code int}, or the default value if it is not set
	 */
	public static int getIntegerProperty(String key, HashMap<String, String> properties, int defaultValue)
	{
		String stringProperty = getStringProperty(key, properties, null);
		if (stringProperty != null)
		{
			try
			{
				// An unparsable value such as "1.5" or "abc" keeps the default.
				defaultValue = Integer.parseInt(stringProperty);
			}
			catch (NumberFormatException e)
			{
			}
		}
		return defaultValue;
	}
	
	/**
	 * Get the value of the property with the specified key.
	 * 
	 * @param key
	 *            the key for the property
	 * @param properties
	 *            The preference storage.
	 * @param defaultValue
	 *            the value to return if the key is missing
	 * @return the value of the property as a {@code long}, or the default value if it is not set
	 */
	public static long getLongProperty(String key, HashMap<String, String> properties, long defaultValue)
	{
		String stringProperty = getStringProperty(key, properties, null);
		if (stringProperty != null)
		{
			try
			{
				defaultValue = Long.parseLong(stringProperty);
			}
			catch (NumberFormatException e)
			{
			}
		}
		return defaultValue;
	}
	
	/**
	 * Returns the physical memory size in bytes.
	 * 
	 * @return Physical memory size in bytes.
	 */
	@SuppressLint("NewApi")
	public static long getMemorySize()
	{
		// Reads total RAM from the ActivityManager from Jelly Bean on. Older systems parse
		// /proc/meminfo instead, and any failure there returns 0.
		long memorySize = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			ActivityManager activityManager = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(mi);
			return mi.totalMem;
		}
		else
		{
			RandomAccessFile reader = null;
			try
			{
				reader = new RandomAccessFile("/proc/meminfo", "r");
				String firstLine = reader.readLine();
				// The first meminfo line has the form "MemTotal:   2048000 kB". The last space
				// precedes the unit and the space before it precedes the number, so this yields
				// 2048000 * 1024 = 2097152000 bytes.
				int start = firstLine.lastIndexOf(" ");
				int end = firstLine.lastIndexOf(" ", start - 1);
				String memSize = firstLine.substring(end + 1, start);
				memorySize = Long.parseLong(memSize) * 1024;
			}
			catch (Exception e)
			{
				Log.e("Framework", "Failed to read memory size");
			}
			finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (IOException ignore)
					{
					}
				}
			}
			return memorySize;
		}
	}
	
	public static String getPackageName()
	{
		// Lazily cached; the package name does not change while the process runs.
		if (sPackageName == null)
		{
			sPackageName = getActivity().getPackageName();
		}
		return sPackageName;
	}
	
	/**
	 * Returns a random, unique Identifier string.
	 */
	public static String getRandomUUID()
	{
		return java.util.UUID.randomUUID().toString();
	}
	
	/**
	 * Gets the SDK-version the app is running in.
	 * 
	 * @return The build-version (Android SDK Build.VERSION.SDK_INT) of the OS-version the app runs in.
	 */
	public static int getSDKVersion()
	{
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Get the value of the property with the specified key.
	 * 
	 * @param key
	 *            the preference key
	 * @param properties
	 *            The preference storage.
	 * @param defaultValue
	 *            the value to return if the key is missing
	 * @return the value of the property as a string, or the default value if it is not set
	 */
	public static String getStringProperty(String key, HashMap<String, String> properties, String defaultValue)
	{
		// A null properties map throws NullPointerException.
		String stringProperty = properties.get(key);
		return stringProperty == null ? defaultValue : stringProperty;
	}
	
	/**
	 * Gets a string representing the current thread of the caller.
	 * 
	 * @return "UI Thread" or the name of the thread and its thread id as string, divided by a '/'.
	 */
	public static String getThreadInfo()
	{
		if (isRunningOnMainThread())
			return "UI Thread";
		else
		{
			// For example "GLThread 12/345": thread name, then thread id.
			return Thread.currentThread().getName() + "/" + Thread.currentThread().getId();
		}
	}
	
	/**
	 * Generates a unique ID for the current installation.
	 * 
	 * @return the unique installation ID.
	 */
	public static String getUniqueInstallationID()
	{
		// The id is generated once and persisted in the "options" preferences, so it survives
		// restarts but not a reset of app data. commit writes synchronously.
		SharedPreferences prefs = getActivity().getSharedPreferences("options", Activity.MODE_PRIVATE);
		String id = prefs.getString("UniqueIdent", null);
		
		if (id == null)
		{
			// Create a new UUID
			id = FrameworkWrapper.getRandomUUID();
			
			// Save the UUID in SharedPreferences now.
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("UniqueIdent", id);
			edit.commit();
		}
		return id;
	}
	
	/**
	 * Returns the vendor name of the device, such as "samsung" or "HTC".
	 * 
	 * @return the vendor.
	 */
	public static String getVendorName()
	{
		return Build.MANUFACTURER;
	}
	
	/**
	 * Returns the Version-Number of the current installed app.
	 * 
	 * @return The version number of the app as defined in AndroidManifest.xml (versionName value)
	 */
	public static String getVersionNumber()
	{
		// Cached after the first lookup. If the package cannot be found, "1.0.0" is used and
		// cached.
		if (versionName == null)
		{
			// get versionName
			try
			{
				Activity activity = FrameworkWrapper.getActivity();
				PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				versionName = pi.versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				versionName = "1.0.0";
			}
		}
		return versionName;
	}
	
	/**
	 * If the argument value is set to false, this method throws a RuntimeException with the given error message. If the
	 * assertion succeeds, this method does nothing.
	 * 
	 * @param booleanValue
	 *            the boolean value that should be true if the assert succeeded
	 * @param errorMessage
	 *            a string message that should describe the error case and indicate why the assertion failed in the
	 *            first place
	 */
	public static void hgAssert(boolean booleanValue, String errorMessage)
	{
		if (!booleanValue)
		{
			// An unchecked exception, so callers need no throws clause.
			throw new RuntimeException(errorMessage);
		}
	}
	
	/**
	 * Requests an {@code url} using an HTTP-GET and fires the {@code callbackObjectId} and {@code callbackMethodId} when
	 * the request finished. If a response was received, the callback carries the HTTP response code as string and the
	 * data given back from the server. If the request failed, the callback carries the code "0" and no data.
	 * 
	 * @param callbackObjectId
	 *            The object id that will be called when the request finished.
	 * @param callbackMethodId
	 *            The callback method id that identifies this call when the event is dispatched.
	 * @param url
	 *            The url of the server.
	 */
	public static void httpGetRequest(final int callbackObjectId, final int callbackMethodId, final String url)
	{
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				InputStream input = null;
				ByteArrayOutputStream bos = null;
				
				try
				{
					String urlString = url;
					if (!urlString.contains("://"))
					{
						urlString = "http://" + urlString;
					}
					
					URL requestedUrl = new URL(urlString);
					HttpURLConnection connection = (HttpURLConnection)requestedUrl.openConnection();
					connection.setReadTimeout(10000 /* milliseconds */);
					connection.setConnectTimeout(15000 /* milliseconds */);
					connection.setRequestMethod("GET");
					connection.setDoInput(true);
					connection.setInstanceFollowRedirects(true);
					connection.connect();
					
					// HttpURLConnection's getInputStream throws for error statuses, so their body
					// is read from the error stream, which is null when there is none.
					int responseCode = connection.getResponseCode();
					byte[] responseData = null;
					
					input = (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) ? connection.getErrorStream() : connection.getInputStream();
					if (input != null)
					{
						bos = new ByteArrayOutputStream();
						int count;
						byte[] buffer = new byte[4096];
						
						while ((count = input.read(buffer, 0, buffer.length)) != -1)
						{
							bos.write(buffer, 0, count);
						}
						bos.flush();
						responseData = bos.toByteArray();
					}
					
					// The callback fires on the AsyncTask background thread, not the UI thread.
					// Runtime exceptions are not caught and produce no callback.
					NativeMessageHandler.fireNativeCallback(callbackObjectId, callbackMethodId, "",
						new String[] {String.valueOf(responseCode)}, responseData);
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
					NativeMessageHandler.fireNativeCallback(callbackObjectId, callbackMethodId, "",
							new String[] {"0"});
				}
				catch (IOException e)
				{
					e.printStackTrace();
					NativeMessageHandler.fireNativeCallback(callbackObjectId, callbackMethodId, "",
							new String[] {"0"});
				}
				finally
				{
					if (input != null)
					{
						try
						{
							input.close();
						}
						catch (IOException e)
						{
						}
						try
						{
							// bos is only created after input is non-null, so closing it inside
							// this check reaches every created stream.
							bos.close();
						}
						catch (IOException e)
						{
						}
					}
				}
				return null;
			}
		};
		task.execute();
	}
	
	/**
	 * Returns whether the current Thread is the UI/main thread.
	 * 
	 * @return {@code true} if the current Thread equals the UI-Thread, {@code false} otherwise.
	 */
	public static boolean isRunningOnMainThread()
	{
		return Looper.getMainLooper().equals(Looper.myLooper());
	}
	
	/**
	 * Returns whether vibration is supported on the current device.
	 * 
	 * @return {@code true} if the current device supports vibration.
	 */
	@SuppressLint("NewApi")
	public static boolean isVibraSupported()
	{
		// The result is computed once and cached. Without the VIBRATE permission it stays false.
		if (!hasCheckedVibraSupport)
		{
			hasCheckedVibraSupport = true;
			if (checkPermission("android.permission.VIBRATE"))
			{
				// hasVibrator exists only from API 11, so older devices with the permission are
				// assumed to vibrate.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					Vibrator v = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
					isVibraSupported = (v != null && v.hasVibrator());
				}
				else
				{
					isVibraSupported = true;
				}
			}
		}
		return isVibraSupported;
	}
	
	/**
	 * Tries to open a {@link AssetFileDescriptor} object to a given file located within the application's asset folder.
	 * 
	 * @param assetName the name of the asset to open
	 * @return The opened {@link AssetFileDescriptor} object or {@code null}, if the asset could not be opened.
	 */
	public static AssetFileDescriptor openAssetFileDescriptor(String assetName)
	{
		AssetFileDescriptor fd = null;
		try
		{
			fd = getActivity().getAssets().openFd(assetName);
		}
		catch (IOException e)
		{
		}
		return fd;
	}
	
	/**
	 * Opens the store page of the app. If a rateUrl is provided, this url is used. Otherwise the app
	 * package name will be used, so it will open the correct page even in clones.
	 * 
	 * @param rateUrl a URL that is targeted
	 */
	public static void openRateMe(String rateUrl)
	{
		String url;
		if ((rateUrl == null) || rateUrl.isEmpty())
		{
			// A null or empty rateUrl opens the store page for this package. If nothing handles
			// the URI, startActivity throws ActivityNotFoundException.
			url = "market://details?id=" + getPackageName();
		}
		else
		{
			url = rateUrl;
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		getActivity().startActivity(intent);
	}
	
	/**
	 * Opens a url with the default browser. If no browser is present, it will show a modal
	 * webview with an ok-button that can be used to leave the overlay.
	 * 
	 * @param url the url to open
	 */
	public static void openURL(final String url)
	{
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// look if a browser app the user can select is present
				boolean browserOpened = false;
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					ComponentName resolveActivity = intent.resolveActivity(Application.getInstance()
						.getPackageManager());
					if (resolveActivity != null)
					{
						String activityString = resolveActivity.toShortString();
						// A resolved BrowserStub component means no real browser is installed.
						// That case and any exception fall through to the in-app WebView dialog.
						if (!activityString.contains("BrowserStub"))
						{
							activity.startActivity(intent);
							browserOpened = true;
						}
					}
				}
				catch (Exception e)
				{
				}
				
				if (!browserOpened)
				{
					String okayString;
					try
					{
						okayString = activity.getResources().getString(android.R.string.ok);
					}
					catch (Resources.NotFoundException e)
					{
						okayString = "Ok";
					}
					// The fallback dialog is shown without a title. The button uses the system
					// "OK" string, or "Ok" if that resource is missing.
					FrameworkWrapper.openWebViewForUrl(null, url, okayString);
				}
			}
		});
	}
	
	/**
	 * Opens a WebView in a dialog with the given url
	 * 
	 * @param title The (optional) title text to show.
	 * @param url The URI to load into the webview.
	 * @param backButtonText The text to display on the back button of the webview.
	 */
	private static void openWebViewForUrl(final String title, final String url, final String backButtonText)
	{
		final Activity activity = FrameworkWrapper.getActivity();
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
				if (title != null)
				{
					alertBuilder.setTitle(title);
				}
				
				WebView webView = new WebView(activity);
				webView.loadUrl(url);
				// Links are loaded inside the same WebView instead of being handed to another app.
				webView.setWebViewClient(new WebViewClient()
				{
					public boolean shouldOverrideUrlLoading(WebView view, String internalUrl)
					{
						view.loadUrl(internalUrl);
						return true;
					}
				});
				alertBuilder.setView(webView).setNegativeButton(backButtonText, new OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});
				alertBuilder.show();
			}
		});
	}
	
	/**
	 * Removes all remaining notifications.
	 */
	public static void removeAllNotifications()
	{
		final Activity activity = FrameworkWrapper.getActivity();
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Context context = Application.getInstance();
				NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancelAll();
				
				AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				// Must use the same preferences and "alarm" key that scheduleNotification writes
				// to.
				SharedPreferences preferences = Application.getInstance().getPreferences(Activity.MODE_PRIVATE);
				String alarmString = preferences.getString("alarm", "");
				// split drops trailing empty strings, but an empty stored value still yields one
				// empty element. The length check skips it.
				String[] alarmArray = alarmString.split(";");
				
				for (int i = 0; i < alarmArray.length; i++)
				{
					try
					{
						if (alarmArray[i].length() == 0)
						{
							continue;
						}
						int nID = Integer.parseInt(alarmArray[i]);
						
						Intent notificationIntent = new Intent(activity.getApplicationContext(),
							NotificationReceiver.class);
						// Same receiver class and same request code as in scheduleNotification, so
						// this returns the matching PendingIntent (extras do not take part in the
						// match). Both the intent and the alarm are cancelled.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, nID, notificationIntent, 0);
						pendingIntent.cancel();
						mgr.cancel(pendingIntent);
					}
					catch (NumberFormatException e)
					{
						Log.e("cc", "Error Unscheduling alarm: " + alarmArray[i]);
					}
				}
				
				SharedPreferences.Editor edit = preferences.edit();
				edit.putString("alarm", "");
				edit.commit();
			}
		});
	}
	
	/**
	 * Removes a view from the application.
	 * @param view the view to remove
	 */
	public static void removeView(View view)
	{
		((Application)getActivity()).getLayout().removeView(view);
	}
	
	/**
	 * Schedules a creation of a notification displayed in the notification center to launch the app again for a given
	 * amount of time in seconds from now.
	 * 
	 * @param title
	 *            The title of the notification.
	 * @param message
	 *            The message of the notification.
	 * @param soundName
	 *            The filename of the sound to play when the notification is displayed.
	 * @param iconName
	 *            The name of the icon to display in the notification center.
	 * @param hasAction
	 *            Currently ignored.
	 * @param fireIn
	 *            The seconds from now to dispatch the notification
	 */
	public static void scheduleNotification(final String title, final String message, final String soundName, final String iconName, final boolean hasAction, final int fireIn)
	{
		Activity activity = FrameworkWrapper.getActivity();
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The request code is the message hash, so scheduling the same message again
				// replaces the pending alarm instead of adding one. A null message uses 0.
				int nID = 0;
				if (message != null)
				{
					nID = message.hashCode();
				}
				
				Context context = Application.getInstance();
				String packageName = context.getPackageName();
				String contextName = Application.getInstance().getComponentName().flattenToString();
				
				int iconId = 0;
				if (iconName != null)
				{
					// getIdentifier returns 0 for an unknown name, which triggers the application
					// icon fallback below.
					iconId = context.getResources().getIdentifier(iconName, "drawable", packageName);
				}
				
				// in case iconId wasn't set, use application icon
				if (iconId == 0)
				{
					iconId = context.getApplicationInfo().icon;
				}
				
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(ComponentName.unflattenFromString(contextName));
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				
				// All notifications share request code 0 for the launch intent;
				// FLAG_UPDATE_CURRENT keeps that single PendingIntent current.
				PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
				
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setContentTitle(title)
					.setContentText(message)
					.setSmallIcon(iconId)
					.setAutoCancel(true)
					.setContentIntent(resultPendingIntent);
				
				// DEFAULT_SOUND is left out when a custom sound is set, because the default flag
				// would take precedence over the raw resource sound.
				if (soundName != null && !soundName.equals(""))
				{
					builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName));
					builder.setDefaults(Notification.DEFAULT_LIGHTS);
				}
				else
				{
					builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
				}
				
				// The displayed time uses the wall clock, while the alarm below uses elapsed
				// realtime. Multiplying by 1000L keeps the math in long, so fireIn = 3,000,000 s
				// becomes 3e9 ms without int overflow.
				builder.setWhen(System.currentTimeMillis() + fireIn * 1000L);
				
				Notification notification = builder.build();
				
				Intent notificationIntent = new Intent(context.getApplicationContext(),
					NotificationReceiver.class);
				notificationIntent.putExtra(EXTRA_NOTIFICATION_ID, nID);
				notificationIntent.putExtra(EXTRA_NOTIFICATION, notification);
				
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, nID, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
				
				// ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device, so the
				// delay holds across sleep.
				long futureInMillis = SystemClock.elapsedRealtime() + (fireIn * 1000L);
				AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
				
				// Each id is stored as a decimal followed by ';', for example "-1234;".
				// removeAllNotifications parses this list, so the format must match there.
				String alarmString = nID + ";";
				SharedPreferences preferences = Application.getInstance().getPreferences(Activity.MODE_PRIVATE);
				String oldString = preferences.getString("alarm", "");
				if (!(";" + oldString).contains(";" + alarmString))
				{
					SharedPreferences.Editor edit = preferences.edit();
					edit.putString("alarm", oldString + alarmString);
					edit.commit();
				}
			}
		});
	}
	
	/**
	 * Sets whether the screen is permanently lit or not. A lit screen does not switch off when the user does not touch
	 * the device.
	 * 
	 * @param enable
	 *            {@code true} for making the screen permanently lit, {@code false} otherwise
	 */
	public static void setKeepScreenOn(final boolean enable)
	{
		// Layout flags on a view must be changed on the UI thread.
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				Application.getInstance().getLayout().setKeepScreenOn(enable);
			}
		});
	}
	
	/**
	 * Shares some text and an image file to other applications. If a file is given, it always will be provided. It can
	 * have an optional subject and an optional text string.
	 * 
	 * @param callbackObjectID
	 *            the target native object id that should receive the callback
	 * @param callbackMethodID
	 *            the native callback identifier will be delivered as argument id in the callback
	 * @param subject
	 *            The string that will be added to the share intent as value of 'subject'.
	 * @param text
	 *            The string that will be added to the share intent as value of 'text'.
	 * @param filename
	 *            The filename of the local file (should be an image) to share.
	 */
	public static void share(final int callbackObjectID, final int callbackMethodID, final String subject, final String text, final String filename)
	{
		// With subject, text and filename all null, no chooser is shown and no callback fires.
		if (subject == null && text == null && filename == null)
		{
			// nothing to share
			return;
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		File file = null;
		
		if (filename != null)
		{
			// If the file to be shared is coming from the internal storage, copy it to the cache
			// and share it from there through the FileProvider.
			Activity activity = FrameworkWrapper.getActivity();
			Uri uri = null;
			// Backslashes are normalised so the prefix test and last-segment extraction work on
			// Windows-style paths.
			String unixFilename = filename.replace("\\", "/");
			File appsFilesDir = activity.getFilesDir();
			
			// Files under the app's private files dir cannot be read by other apps. They are
			// copied to the cache and exposed through the FileProvider; other paths are shared as
			// plain file URIs.
			if (appsFilesDir != null && unixFilename.startsWith(appsFilesDir.getAbsolutePath()))
			{
				File cacheDir = activity.getCacheDir();
				File inDir = new File(cacheDir, "hgutil_shared");
				
				if (!inDir.exists())
				{
					inDir.mkdirs();
				}
				
				int beginIndex = unixFilename.lastIndexOf("/");
				// Only the last path segment is kept, so two shared files with the same name
				// overwrite each other in hgutil_shared.
				String sanitizedFilename = unixFilename.substring(beginIndex + 1);
				File sourceFile = new File(unixFilename);
				File sanitizedFile = new File(inDir, sanitizedFilename);
				file = sanitizedFile;
				
				copyFile(sourceFile, sanitizedFile);
				
				// The authority string must match the provider declared for this app, or
				// getUriForFile throws.
				uri = FileProvider.getUriForFile(activity,
						activity.getResources().getString(R.string.contentprovider_authority),
						sanitizedFile);
				
				// grant the receiving app temporary read access to the content uri
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			else
			{
				uri = Uri.fromFile(new File(unixFilename));
			}
			
			// Any shared file is announced as an image. Without a file the share is plain text.
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		else
		{
			intent.setType("text/plain");
		}
		
		if (subject != null)
		{
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (text != null)
		{
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		
		new ShareActivityCallback(callbackObjectID, callbackMethodID,
			file).startActivity(Intent.createChooser(intent, null));
	}
	
	/**
	 * Informs the media-scanner of the Android OS about new/modified/deleted files. Use this, as example, after copying
	 * a file into the external storage folder for a music-file to include it into the devices media-player. Of course,
	 * works also for pictures, movies and other files.
	 * 
	 * @param filePath the path of the file to scan
	 */
	public static void updateDeviceGallery(String filePath)
	{
		File file = new File(filePath);
		// The media scanner picks up new, modified and deleted files from this path.
		getActivity().sendBroadcast(
				new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}
	
	/**
	 * Vibrates the device for the given duration. Does nothing if the device does not support vibration.
	 * 
	 * @param duration
	 *            duration of the vibration in seconds
	 */
	public static void vibrate(float duration)
	{
		if (!hasCheckedVibraSupport)
		{
			isVibraSupported();
		}
		if (isVibraSupported)
		{
			Vibrator v = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			// Seconds are converted to milliseconds and truncated; 0.25 gives 250 ms.
			v.vibrate((long)(1000 * duration));
		}
	}
	
	private enum CallbackMethods
	{
		/**
		 * Callback index that is fired when a displayed alert dialog is accepted, closed or cancelled.
		 */
		CALLBACK_FIRE_ON_MESSAGEBOX_BUTTON_CLICKED
	}
}
