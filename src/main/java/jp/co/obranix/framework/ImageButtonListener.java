/*
 * Makes an ImageView act as a push button that swaps between two bitmaps. One pointer at a time is
 * tracked in pointId_. The first finger down shows the pressed image, and moving shows it only
 * while that finger is inside the view. Lifting that finger inside the bounds calls the click
 * listener, and a release or a cancel restores the released image.
 */
package jp.co.obranix.framework;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public final class ImageButtonListener implements View.OnTouchListener {
	private final ImageView view_;
	private final Bitmap onBmp_;
	private final Bitmap offBmp_;
	
	private final View.OnClickListener listener_; 	
	/**
	 * Id of the pointer holding the button, or -1 when there is none; other fingers are ignored
	 * while it is set.
	 */
	private int pointId_			= -1;
	
	public ImageButtonListener(final ImageView v,final Bitmap onBmp,final Bitmap offBmp,final View.OnClickListener listener) {
		view_			= v;
		onBmp_			= onBmp;
		offBmp_			= offBmp;
		listener_		= listener;
		
		view_.setImageBitmap(offBmp_);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean rc = false;
		try {
			int act = event.getAction();
			final int action = event.getAction()&MotionEvent.ACTION_MASK;
			if(v==view_) {
				if(MotionEvent.ACTION_POINTER_DOWN==action || action==MotionEvent.ACTION_DOWN){
					// The pointer index sits in the action's upper bits; for a plain ACTION_DOWN
					// it is 0.
					final int index		= (act&MotionEvent.ACTION_POINTER_INDEX_MASK)>>  MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					final int pointId	= event.getPointerId(index);
					if(pointId_<0){
						view_.setImageBitmap(onBmp_);
						pointId_=pointId;
					}
				}
				else if(MotionEvent.ACTION_POINTER_UP==action || action==MotionEvent.ACTION_UP) {
					final int index		= (act&MotionEvent.ACTION_POINTER_INDEX_MASK)>>  MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					final int pointId	= event.getPointerId(index);
					if(pointId	== pointId_) {
						final float x	= event.getX(index);
						final float y	= event.getY(index);
						// Bounds are in view coordinates and inclusive, so a release exactly on
						// the right or bottom edge still counts as a click.
						if(0.0f<=x && x<=view_.getWidth() && 0.0f<=y && y<=view_.getHeight()){
							//ボタン押したことになる
							listener_.onClick(v);
						}
						view_.setImageBitmap(offBmp_);
						pointId_=-1;
					}
				}else if( MotionEvent.ACTION_CANCEL==action){
					//タッチが取り消されたら押下状態を戻す
					view_.setImageBitmap(offBmp_);
					pointId_=-1;
				}else if( MotionEvent.ACTION_MOVE==action){
					final int pointnum = event.getPointerCount();
					for(int i=0;i<pointnum;i++){
						final int pointId=event.getPointerId(i);
						if(pointId==pointId_){
							final float x=event.getX(i);
							final float y=event.getY(i);
							view_.setImageBitmap(0.0f<=x&&x<=view_.getWidth() &&	0.0f<=y&&y<=view_.getHeight()?onBmp_:offBmp_);
						}
					}
				}
				// Every event for its own view is consumed, including actions with no branch.
				rc = true;
			}
		}
		catch (Throwable t) {
		}
		return rc;		
	}
	
}
