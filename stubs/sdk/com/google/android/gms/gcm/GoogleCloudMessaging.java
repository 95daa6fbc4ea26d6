// Stand-in for Google Play services' Google Cloud Messaging client (com.google.android.gms.gcm), which no registry here serves.
// register() answers as the GCM server would, with an id made from this app and its senders; it fails with no network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static GoogleCloudMessaging instance_;
	private final Context context_;

	private GoogleCloudMessaging(Context context) {
		context_ = context.getApplicationContext();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance_ == null || instance_.context_ != context.getApplicationContext()) {
			instance_ = new GoogleCloudMessaging(context);
		}
		return instance_;
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		ConnectivityManager cm = (ConnectivityManager) context_.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
		}
		return context_.getPackageName() + ":" + TextUtils.join(",", senderIds);
	}

	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return (type != null) ? type : MESSAGE_TYPE_MESSAGE;
	}
}
