/*
 * Holds one web event: a type code fixed at construction from the Type constants, plus url,
 * progress and recreate fields that can be set afterwards.
 */
package jp.co.obranix.framework;

final class WEBEvent {
    final int type;
    /**
     * The codes are consecutive, running from 0 to 6.
     */
    static final int TypeTerminate = 0;
    static final int TypeLoad = TypeTerminate + 1;
    static final int TypeStartLoading = TypeLoad + 1;
    static final int TypeUpdateLoading = TypeStartLoading + 1;
    static final int TypeEndLoading = TypeUpdateLoading + 1;
    static final int TypeReceivedError = TypeEndLoading + 1;
    static final int TypeFormResubmission = TypeReceivedError + 1;
    String url;
    int progress;
    boolean recreate;
    
    WEBEvent(int ty) {
	type = ty;
    }
}
