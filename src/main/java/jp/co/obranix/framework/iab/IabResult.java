package jp.co.obranix.framework.iab;

/**
 * 課金処理の結果<br>
 * 0 以上は Google Play の応答コード、-1000 以下は IabHelper 自身のエラー
 */
public class IabResult {
	private final int response_;

	IabResult(int response) {
		response_ = response;
	}

	public int getResponse() {
		return response_;
	}

	public boolean isSuccess() {
		return response_ == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
