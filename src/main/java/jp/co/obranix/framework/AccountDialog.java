/*
 * Shows a chain of AlertDialogs for choosing a Google account and reports the outcome as a UIEvent
 * on EventQueue. onCreate must run first: it builds the account list and all four dialogs. start
 * then posts TypeAccountChoosen at once if exactly one account yields a usable uid; otherwise it
 * marks the info dialog, which the next onResume shows. The has*Dlg_ flags record which dialog
 * belongs on screen, so onSuspend can dismiss everything and onResume can bring back the right
 * one. Each dialog's button handler clears its own flag before setting the next one.
 */
package jp.co.obranix.framework;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.RelativeLayout;

import java.net.URLEncoder;
import java.util.ArrayList;

public final class AccountDialog extends RelativeLayout {
    private Activity activity_;
    private AlertDialog infoDlg_;
    private AlertDialog accountListDlg_;
    private AlertDialog noAcntErrDlg_;
    private AlertDialog unusableAcntDlg_;
    /**
     * Unlike the dialogs, these flags are left unchanged by onSuspend and destroyUI.
     */
    private boolean hasInfoDlg_;
    private boolean hasAccountListDlg_;
    private boolean hasNoAcntErrDlg_;
    private boolean hasUnusableAcntDlg_;
    /**
     * Google account names as shown in the selection dialog; null until onCreate.
     */
    private CharSequence[] accountList_;

    public AccountDialog(Activity activity) {
        super(activity);
        activity_ = activity;
    }

    public void onCreate() {
        createUI();
    }

    public void onDestroy() {
        destroyUI();
    }

    public void onUpdateLayout(int l, int t, int r, int b) {
    }

    /**
     * Flags are set only by start and the handlers, so after destroyUI the null checks make this
     * show nothing.
     */
    public void onResume() {
        if (hasInfoDlg_ && infoDlg_ != null) {
            infoDlg_.show();
        }
        if (hasAccountListDlg_ && accountListDlg_ != null) {
            accountListDlg_.show();
        }
        if (hasNoAcntErrDlg_ && noAcntErrDlg_ != null) {
            noAcntErrDlg_.show();
        }
        if (hasUnusableAcntDlg_ && unusableAcntDlg_ != null) {
            unusableAcntDlg_.show();
        }
    }

    /**
     * Dismisses without touching the flags, which is what lets onResume restore the same dialog.
     */
    public void onSuspend() {
        if (infoDlg_ != null && infoDlg_.isShowing()) {
            infoDlg_.dismiss();
        }
        if (accountListDlg_ != null && accountListDlg_.isShowing()) {
            accountListDlg_.dismiss();
        }
        if (noAcntErrDlg_ != null && noAcntErrDlg_.isShowing()) {
            noAcntErrDlg_.dismiss();
        }
        if (unusableAcntDlg_ != null && unusableAcntDlg_.isShowing()) {
            unusableAcntDlg_.dismiss();
        }
    }

    public void start() {
        int enableAccountNum = 0;
        String enableUid = "";
        // Throws NullPointerException if onCreate has not built accountList_.
        for (int i = 0; i < accountList_.length; i++) {
            String uid = gmail2Uid(accountList_[i].toString());
            if (isEnableUid(uid)) {
                enableAccountNum++;
                // Only the last usable uid is kept; it matters only when exactly one was found.
                enableUid = uid;
            }
        }
        if (enableAccountNum == 1) {
            final UIEvent e = new UIEvent(UIEvent.TypeAccountChoosen);
            e.uid = enableUid;
            EventQueue.postUIEvent(e);
        } else {
            // Zero or several usable accounts, including an empty list, lead to the info dialog.
            hasInfoDlg_ = true;
        }
    }

    public void end() {
    }

    private void createUI() {
        // アクカウントの説明
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity_);
            alert.setTitle(Utils.getSystemString("S:Act/title"));
            alert.setMessage(Utils.getSystemString("S:Act/msg"));
            alert.setNegativeButton(Utils.getSystemString("S:ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 初期ダイアログ
                    hasInfoDlg_ = false;
                    infoDlg_.dismiss();

                    // An empty list sends the user to the no-account dialog, which ends in
                    // TypeAccountCanceled.
                    if (accountList_.length > 0) {
                        // アカウント選択ダイアログの表示
                        hasAccountListDlg_ = true;
                        accountListDlg_.show();
                    } else {
                        // エラーダイアログの表示
                        hasNoAcntErrDlg_ = true;
                        noAcntErrDlg_.show();
                    }
                }
            });
            infoDlg_ = alert.create();
            // The info dialog can be left only through OK, so the flow always continues.
            infoDlg_.setCancelable(false);
            hasInfoDlg_ = false;
        }

        // アカウント一覧の作成
        {
            ArrayList<CharSequence> list = new ArrayList<CharSequence>();

            try {
                AccountManager manager = AccountManager.get(activity_);
                final Account[] accounts = manager.getAccountsByType("com.google");
                for (int i = 0; i < accounts.length; i++) {
                    list.add(accounts[i].name);
                }
            } catch (Throwable t) {
                // アカウントを取得できない場合は取得できた分だけの一覧とする
            }

            // Built before the selection dialog because setItems needs the finished array.
            accountList_ = new CharSequence[list.size()];
            for (int i = 0; i < list.size(); i++) {
                accountList_[i] = list.get(i);
            }
        }

        // アクカウント選択ダイアログ
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity_);
            alert.setTitle(Utils.getSystemString("S:ChooseAct/title"));
            alert.setItems(accountList_, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // アクカウント選択ダイアログ
                    hasAccountListDlg_ = false;
                    accountListDlg_.dismiss();

                    // which is an index into the same array passed to setItems.
                    String uid = gmail2Uid(accountList_[which].toString());

                    // An unusable pick shows a notice whose OK reopens this list, so the user
                    // loops until a usable pick or a cancel.
                    if (!isEnableUid(uid)) {
                        // ユーザには、利用不可のGメールIDを選択したことを通知する。
                        hasUnusableAcntDlg_ = true;
                        unusableAcntDlg_.show();
                    } else {
                        // 選択されたアカウント名
                        UIEvent e = new UIEvent(UIEvent.TypeAccountChoosen);
                        e.uid = uid;
                        EventQueue.postUIEvent(e);
                    }
                }
            });
            accountListDlg_ = alert.create();

            // キャンセル時はキャンセルイベントを通知する
            accountListDlg_.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    hasAccountListDlg_ = false;
                    EventQueue.postUIEvent(new UIEvent(UIEvent.TypeAccountCanceled));
                }
            });
        }

        // アクカウント無しダイアログ
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity_);
            alert.setTitle(Utils.getSystemString("S:ActUnknown/title"));
            alert.setMessage(Utils.getSystemString("S:ActUnknown/msg"));
            alert.setNegativeButton(Utils.getSystemString("S:ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // アクカウント無しダイアログ
                    hasNoAcntErrDlg_ = false;
                    noAcntErrDlg_.dismiss();

                    EventQueue.postUIEvent(new UIEvent(UIEvent.TypeAccountCanceled));
                }
            });
            noAcntErrDlg_ = alert.create();
            noAcntErrDlg_.setCancelable(false);
            hasNoAcntErrDlg_ = false;
        }

        // 利用不可のGメールアドレス選択したことをユーザに通知するダイアログ
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity_);
            alert.setTitle(Utils.getSystemString("S:ActUnusable/title"));
            alert.setMessage(Utils.getSystemString("S:ActUnusable/msg"));
            alert.setNegativeButton(Utils.getSystemString("S:ok"), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // アカウント選択ダイアログを再度表示する
                    hasUnusableAcntDlg_ = false;
                    unusableAcntDlg_.dismiss();

                    hasAccountListDlg_ = true;
                    accountListDlg_.show();
                }
            });
            // Set on the builder and again on the dialog; either way the notice closes only
            // through OK.
            alert.setCancelable(false);

            unusableAcntDlg_ = alert.create();
            unusableAcntDlg_.setCancelable(false);
            hasUnusableAcntDlg_ = false;
        }
    }

    /**
     * Drops the references without dismissing; the handlers then assume the dialogs were not used
     * again.
     */
    private void destroyUI() {
        infoDlg_ = null;
        accountListDlg_ = null;
        noAcntErrDlg_ = null;
        unusableAcntDlg_ = null;
    }

    private static String gmail2Uid(String gmail) {
        String uid = "";
        int at = gmail.lastIndexOf('@');

        if (at < 0) {
            uid = "";
        } else {
            uid = gmail.substring(0, at);
            uid = "G_" + URLEncoder.encode(uid);
        }

        return uid;
    }

    // UIDは32バイト未満のみ利用可能とする
    private static boolean isEnableUid(String uid) {
        // "G_" plus 29 bytes is 31 and passes; plus 30 is 32 and fails.
        return uid.getBytes().length < 32;
    }
}
