package com.google.android.gms.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Stand-in for the image loading of the Google Play services app. The real
 * ImageManager of play-services-base asks that app for an image with the broadcast LOAD_IMAGE,
 * naming the image and a ResultReceiver; the app answers with a file descriptor of the image.
 * This receiver, registered as that app would be, answers from the images it was given, and with
 * no descriptor for an image it does not have.
 */
public class ImageLoaderHost extends BroadcastReceiver {
	public static final String ACTION_LOAD_IMAGE = "com.google.android.gms.common.images.LOAD_IMAGE";
	public static final String EXTRA_URI = "com.google.android.gms.extras.uri";
	public static final String EXTRA_RESULT_RECEIVER = "com.google.android.gms.extras.resultReceiver";
	public static final String EXTRA_FILE_DESCRIPTOR = "com.google.android.gms.extra.fileDescriptor";

	private final HashMap<Uri, byte[]> mImages = new HashMap<Uri, byte[]>();

	/** Registers a new host for the image requests of the application. */
	public static ImageLoaderHost register(Context context) {
		ImageLoaderHost host = new ImageLoaderHost();
		context.getApplicationContext().registerReceiver(host, new IntentFilter(ACTION_LOAD_IMAGE));
		return host;
	}

	/** The image (encoded, e.g. PNG) the host has for the uri. */
	public void putImage(Uri uri, byte[] image) {
		mImages.put(uri, image);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri uri = intent.getParcelableExtra(EXTRA_URI);
		ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
		Bundle answer = new Bundle();
		byte[] image = mImages.get(uri);
		if (image != null) {
			try {
				File file = File.createTempFile("image", null, context.getCacheDir());
				file.deleteOnExit();
				FileOutputStream out = new FileOutputStream(file);
				out.write(image);
				out.close();
				answer.putParcelable(EXTRA_FILE_DESCRIPTOR, ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		receiver.send(0, answer);
	}
}
