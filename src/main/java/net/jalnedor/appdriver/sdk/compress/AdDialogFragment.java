/*
 * A DialogFragment that shows a caller-supplied FrameLayout in an untitled dialog with a
 * transparent background. The dialog style is read from the "style" int in the fragment arguments,
 * and only on a fresh creation. Releasing the back key finishes the hosting activity instead of
 * only closing the dialog, and touches outside the dialog do not cancel it. After recreation from
 * saved state, onCreateView returns null because the content view is held only in a field.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * Implements a dialog container for a given content view
 *
 */
public final class AdDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener {

	private Activity activity = null;
    private FrameLayout contentView = null;
	private int dialogStyle;
	
	/**
	 * Set the desired content view for the dialog
	 * 
	 * @param contentView the view to be displayed in the dialog
	 */
	public final void setContentView(FrameLayout contentView) {
		this.contentView = contentView;
	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Kept so that onKey can finish the host activity.
		activity = getActivity();
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Bundle params = getArguments();
			// Arguments must be set before the fragment is created. A missing "style" key reads as
			// 0.
			dialogStyle = params.getInt("style");
			setStyle(dialogStyle, 0);
		}
	}
	
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setOnKeyListener(this);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			// setContentView must be called before the dialog is shown, or the dialog has no
			// content.
			return contentView;
		} else {
			return null;
		}
	}
	
	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only a non-canceled release of the back key acts, so one press finishes the activity
        // once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
			if (!getActivity().isFinishing()) {
				activity.finish();
			}
			// Returning true consumes the back key, so the dialog's own cancel handling does not
			// also run.
			return true;
		} else {
			return false;
		}
	}

}
