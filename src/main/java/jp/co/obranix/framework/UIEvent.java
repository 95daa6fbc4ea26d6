/*
 * Describes one event as an integer type tag fixed at construction, plus mutable payload fields
 * that callers fill in afterwards. The built-in tag constants are package-private, so only code in
 * this package can name them. TypeUsers, the users field and the constructor are public, so code
 * elsewhere can build events with tags from TypeUsers upward. No field is validated here.
 */
package jp.co.obranix.framework;

public final class UIEvent {
    /**
     * The built-in tags run from 0 to 61 without gaps, each one above the last. A new built-in tag
     * placed at or above TypeUsers would share its value with a user-defined tag.
     */
    static final int TypeTerminate = 0;
    static final int TypeResume = 1;
    static final int TypeSuspend = 2;

    static final int TypeInputTextSetVisibility = 3;
    static final int TypeInputTextSetFontSize = 4;
    static final int TypeInputTextSetLocation = 5;
    static final int TypeInputTextLaunch = 6;
    static final int TypeInputTextFinished = 7;
    static final int TypeInputTextCanceled = 8;
    static final int TypeBrowserSetLocation = 9;
    static final int TypeBrowserOpen = 10;
    static final int TypeBrowserClose = 11;
    static final int TypeOfferwallStart = 12;
    static final int TypeOfferwallEnd = 13;
    static final int TypeAppDriverOfferwall = 14;
    static final int TypeCARewardOfferwall = 15;
    static final int TypeAccountStartChoosing = 16;
    static final int TypeAccountChoosen = 17;
    static final int TypeAccountCanceled = 18;
    static final int TypeProfileStart = 19;
    static final int TypeProfileFinished = 20;
    static final int TypeProfileIgnored = 21;
    static final int TypeProfileCanceled = 22;
    static final int TypeDialogStart = 23;
    static final int TypeDialogYes = 24;
    static final int TypeDialogNo = 25;
    static final int TypeIndicatorStart = 26;
    static final int TypeIndicatorStop = 27;
    static final int TypeIABPrepare = 28;
    static final int TypeIABEnabled = 29;
    static final int TypeIABDisabled = 30;
    static final int TypeIABGetPendingProduct = 31;
    static final int TypeIABPurchase = 32;
    static final int TypeIABFinished = 33;
    static final int TypeStartVib = 34;
    static final int TypeStopVib = 35;
    static final int TypePlayVideo = 36;
    static final int TypeLoadBGM1 = 37;
    static final int TypeLoadBGM2 = 38;
    static final int TypeUnloadBGM = 39;
    static final int TypePlayBGM = 40;
    static final int TypeStopBGM = 41;
    static final int TypeSetBGMVolume = 42;
    static final int TypeLoadSE1 = 43;
    static final int TypeLoadSE2 = 44;
    static final int TypeUnloadSE = 45;
    static final int TypePlaySE = 46;
    static final int TypeStopSE = 47;
    static final int TypeSetSEVolume = 48;
    static final int TypeStartGPS = 49;
    static final int TypeStopGPS = 50;
    static final int TypeNoahShowBanner = 51;
    static final int TypeNoahHideBanner = 52;
    static final int TypeNoahOffer = 53;
    static final int TypeNoahReview = 54;
    static final int TypeNoahBannerWall = 55;
    static final int TypeNoahSetGUID = 56;
    static final int TypeNoahShowRewardVideo = 57;
    static final int TypeNoahRewardVideoResult = 58;
    static final int TypeKillDialog = 59;
    static final int TypeStartGyro = 60;
    static final int TypeStopGyro = 61;

    /**
     * This is the only tag constant visible outside the package; for example, TypeUsers + 1 gives
     * 63, the second user-defined value.
     */
    public static final int TypeUsers = 62;             // ここからユーザ定義イベント

    /**
     * Starts as null, and nothing in this class runs it, so whoever handles the event decides
     * whether and when to call it.
     */
    public Runnable users = null;

    /**
     * This is final and assigned only by the constructor, so an event's tag cannot change while
     * all payload fields can. The constructor takes any int, negatives included, without checking
     * it against the constants.
     */
    final int type;

    public UIEvent(int type) {
        this.type = type;
    }

    /**
     * No payload field is set by the constructor. A field the sender never assigned reads as null
     * for strings and arrays, 0 for numbers and false for booleans.
     */
    String title;
    String msg;
    String name;
    int key;
    String hint;
    String text;
    String url;
    int dlgMode;
    int profileMode;
    float tx;
    float ty;
    int x;
    int y;
    int size;
    int inputMode;
    String inAppParam;
    String productId;
    int result;
    String resultWeb;
    boolean visible;
    String zoneId;
    String path;
    int bgmId;
    int seId;
    int loopNum;
    float volume;
    int tid;
    int code;
    /**
     * Arrays are held by reference, so later changes the sender makes to the same array are
     * visible through the event.
     */
    byte[] data;
    String uid;
    boolean isStoppable;
    int month;
    int year;
    int gender;
    int eulaVersion;
    float loopBeginSec;
    int displayMode;
    int offerType;
    boolean recreate;
    int[] location;
    boolean askStop;
}
