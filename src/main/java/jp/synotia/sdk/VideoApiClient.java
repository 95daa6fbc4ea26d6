package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import jp.synotia.sdk.framework.network.HttpRequest;
import jp.synotia.sdk.framework.network.HttpRequestFactory;
import jp.synotia.sdk.framework.network.HttpResponse;
import jp.synotia.sdk.framework.util.Logger;

/**
 * 動画広告の視聴結果を Noah サーバへ送るクライアント
 * 送信先は BuildConfig.SSL_HOST（システムプロパティ jp.synotia.sdk.host があればそちら）
 */
public class VideoApiClient {

	/** 送信先を差し替えるシステムプロパティ */
	public static final String HOST_PROPERTY = "jp.synotia.sdk.host";

	private static VideoApiClient instance_ = null;

	private final String packageName_;

	private VideoApiClient(Context context) {
		packageName_ = context.getPackageName();
	}

	public static synchronized VideoApiClient getInstance(Context context) {
		if (instance_ == null) {
			instance_ = new VideoApiClient(context);
		}
		return instance_;
	}

	/**
	 * 動画の視聴を途中で止めたことを送信
	 * @param gameUserId ゲームのユーザ ID
	 * @param videoId 動画 ID
	 * @param position 再生位置（ミリ秒）
	 * @param duration 動画の長さ（ミリ秒）
	 * @param uid ユーザ ID
	 * @return サーバの応答（呼び出し側で close する）
	 */
	public HttpResponse sendVideoStop(String gameUserId, String videoId, String position, String duration, String uid)
			throws InvalidKeyException, NoSuchAlgorithmException, IOException {
		HttpRequest request = createRequest("video_stop", gameUserId, videoId, uid);
		request.addParam("position", position);
		request.addParam("duration", duration);
		return request.request();
	}

	/**
	 * 動画を最後まで視聴したことを送信
	 * @param gameUserId ゲームのユーザ ID
	 * @param videoId 動画 ID
	 * @param uid ユーザ ID
	 * @return サーバの応答（呼び出し側で close する）
	 */
	public HttpResponse sendVideoComplete(String gameUserId, String videoId, String uid)
			throws InvalidKeyException, NoSuchAlgorithmException, IOException {
		return createRequest("video_complete", gameUserId, videoId, uid).request();
	}

	private HttpRequest createRequest(String action, String gameUserId, String videoId, String uid) {
		String host = System.getProperty(HOST_PROPERTY, BuildConfig.SSL_HOST);
		Logger.v("Noah " + action + ": " + host);
		HttpRequest request = HttpRequestFactory.create(host);
		request.setMethod("POST");
		request.addParam("action", action);
		request.addParam("package_name", packageName_);
		request.addParam("game_user_id", gameUserId);
		request.addParam("video_id", videoId);
		request.addParam("uid", uid);
		return request;
	}
}
