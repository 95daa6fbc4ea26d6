/*
 * Shows a message box with an OK button, plus a Cancel button in MdYesNo mode; the buttons post
 * Yes or No UIEvents. onSuspend dismisses a showing dialog, and onResume shows it again as long as
 * hasDlg_ says no button has been pressed.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.RelativeLayout;

//メッセージボックス
public final class UIDialog extends RelativeLayout {	
	private Activity activity_;
	
	private AlertDialog dlg_;
	
	/**
	 * True from start() until a button is pressed; dlg_ is kept after that, so this flag alone
	 * stops a re-show.
	 */
	private boolean hasDlg_;

	public static final int MdOk = 0;
	public static final int MdYesNo = 1;

	
	
	public UIDialog(Activity activity) {
		super(activity);
		
		activity_ = activity;
	}
	
	public void onCreate() {
	}
	
	public void onDestroy() {
	}

	public void onResume() {
		if (hasDlg_ && dlg_ != null) {
			dlg_.show();
		}
	}
	
	public void onSuspend() {
		if (dlg_ != null && dlg_.isShowing()) {
			dlg_.dismiss();
		}
	}

	public void onUpdateLayout(int x, int y, int w, int h) {
	}
	
	public void start() {
	}
	
	/**
	 * Builds a new dialog on each call, with button labels taken from the "S:ok" and "S:cancel"
	 * system strings.
	 */
	public void start(String title, String message, int messageMode) {
		hasDlg_ = true;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity_);
		
		//タイトル設定
		builder.setTitle(title);
		
		//メッセージとボタン設定
		builder.setMessage(message);
		builder.setPositiveButton(Utils.getSystemString("S:ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				hasDlg_ = false;
				dlg.dismiss();
				
				EventQueue.postUIEvent(new UIEvent(UIEvent.TypeDialogYes));
			}
		});
		// Any mode other than MdYesNo gets only the OK button.
		if (messageMode == UIDialog.MdYesNo) {
			builder.setNegativeButton(Utils.getSystemString("S:cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					hasDlg_ = false;
					dlg.dismiss();
					
					EventQueue.postUIEvent(new UIEvent(UIEvent.TypeDialogNo));
				}
			});
		}
		
		// Back and outside touches cannot close it, so only a button ends the dialog and clears
		// hasDlg_.
		builder.setCancelable(false);
		
		dlg_ = builder.create();
		dlg_.show();
		
		hasDlg_ = true;
	}
	
	public void end() {
	}

	
}
