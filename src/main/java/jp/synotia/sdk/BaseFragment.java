package jp.synotia.sdk;

import android.app.Fragment;

/**
 * Noah SDK のフラグメントの基底クラス
 */
public class BaseFragment extends Fragment {

	/**
	 * フラグメント自身を返す
	 */
	public Fragment fragment() {
		return this;
	}

	/**
	 * ホストしている Activity をリスナとして返す
	 */
	protected NoahMovieFragmentListener getListener() {
		return (NoahMovieFragmentListener) getActivity();
	}
}
