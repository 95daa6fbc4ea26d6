/*
 * Hosts one video fragment in a frame and copies the launching intent's extras into that
 * fragment's arguments. The fragment reports back through requestCloseFragment. For a video
 * fragment with a non-null intent, that method sets result code 1001, then removes the fragment
 * and finishes the activity. Back presses go to the video fragment's close method instead of the
 * default handling, so leaving passes through that fragment.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public class NoahMovieFragmentActivity extends Activity implements NoahMovieFragmentListener {

	/**
	 * The tags let the fragment be found again by findFragmentByTag; this class only ever uses
	 * VIDEO.
	 */
	public static enum FragmentTag {
		VIDEO("NoahVideoFragment"),
		VIDEO_RESULT("NoahVideoResultFragment");

		private final String text;
		private FragmentTag(final String s) {
			text = s;
		}
		public String getString() {
			return text;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and frame IDs are looked up by name at runtime, so these resources must exist
		// in the host package.
		setContentView(getResources().getIdentifier("jp_synotia_sdk_fragment_movie_frame", "layout", getPackageName()));

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// 再生成の場合は復元された動画配信フラグメントを使う
		if (savedInstanceState != null) {
			// On recreation the fragment manager restores the existing fragment, so adding a new
			// one here would give two.
			return;
		}

		final Fragment fragment = new NoahVideoFragment().fragment();

		// 引数の受け取り
		Bundle args = new Bundle();
		Intent intent = getIntent();

		args.putString("video_id", intent.getStringExtra("video_id"));
		args.putString("title", intent.getStringExtra("title"));
		args.putString("video_url", intent.getStringExtra("video_url"));
		args.putString("notice", intent.getStringExtra("notice"));
		// Missing orientation extras default to 0.
		args.putInt("orientation", intent.getIntExtra("orientation", 0));
		args.putString("uid", intent.getStringExtra("uid"));
		args.putInt("game_orientation", intent.getIntExtra("game_orientation", 0));

		fragment.setArguments(args);

		// 動画配信フラグメントをフレームに割り当て
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.addToBackStack(null);

		// Tagged VIDEO so that onBackPressed can find this fragment later.
		transaction.replace(
				getResources().getIdentifier("jp_synotia_sdk_movie_frame", "id", getPackageName()),
				fragment, FragmentTag.VIDEO.getString()
		);

		transaction.commit();
	}

	/**
	 * 表示しているフラグメントを閉じる
	 * NoahVideoFragment の場合は結果を設定する
	 */
	@Override
	public void requestCloseFragment(final Fragment fragment, final Intent intent) {

		if(fragment instanceof NoahVideoFragment) {
			if(null != intent) {
				// Otherwise the activity finishes with whatever result was already set, the
				// default if none.
				setResult(1001, intent);
			}
		}
		// フラグメントを削除する
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.remove(fragment);
		transaction.commit();

		finish();
	}

	/**
	 * シーン切り替え
	 */
	public void requestChangeScene(Fragment fragment, Bundle bundle) {

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.addToBackStack(null);

		// Only video fragments are placed; any other type still commits a transaction with a
		// back-stack entry but no change.
		if(fragment instanceof NoahVideoFragment) {
			transaction.replace(
					getResources().getIdentifier("jp_synotia_sdk_movie_frame", "id", getPackageName()),
					fragment, FragmentTag.VIDEO.getString()
			);
		}

		transaction.commit();
	}

	// Back Key 対策
	@Override
	public void onBackPressed() {

		// super.onBackPressed is never called, so Back does nothing when no video fragment is
		// present.
		Fragment fragment = getFragmentManager().findFragmentByTag(FragmentTag.VIDEO.getString());

		if(null != fragment && fragment instanceof NoahVideoFragment) {
			final NoahVideoFragment videoFragment = (NoahVideoFragment) fragment;
			videoFragment.close();
		}

	}
}
