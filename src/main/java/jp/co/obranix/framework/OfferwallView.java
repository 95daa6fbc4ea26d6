/*
 * Shows a modal overlay where the user picks one of the offerwalls listed by
 * Utils.getOfferwallSeatingNDK, or cancels; each choice posts a UIEvent. onCreate loads four asset
 * bitmaps and builds views for the orientation it is given: portrait uses a scrolling column of
 * image buttons, and other orientations use one offer button plus a cancel button. onUpdateLayout
 * scales a fixed design size to fit the screen and fills the shared layout params that start()
 * later attaches views with. The needed order is onCreate, onUpdateLayout, start, with end()
 * detaching the views and onDestroy releasing the bitmaps.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public final class OfferwallView extends RelativeLayout {
    //オファーウォール情報の名前
    static final private String AppDriverId = "AppDriver";
    static final private String CARewardId = "CAReward";
    
    //デバイスの向き
    private int orientation_;
    
    //ディスプレイサイズ
    private int width_;
    /**
     * Last size passed to onUpdateLayout, in pixels.
     */
    private int height_;
    
    //拡大縮小率
    private float scale_;
    
    //パーツオブジェクト
    private View curtain_ = null;
    /**
     * Full-screen params for the clickable curtain, which dims the screen and takes touches meant
     * for views beneath it.
     */
    private final RelativeLayout.LayoutParams curtainParam_ = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    
    private ImageView dialog_ = null;
    /**
     * Zero-sized until onUpdateLayout fills it; start() attaches with these same objects.
     */
    private final RelativeLayout.LayoutParams dialogParam_ = new RelativeLayout.LayoutParams(0, 0);
    
    private ScrollView scrollView_ = null;
    private final RelativeLayout.LayoutParams scrollViewParam_ = new RelativeLayout.LayoutParams(0, 0);
    
    //報酬系の親
    private LinearLayout scrollContainer_;
    private final LinearLayout.LayoutParams scrollContainerParam_ = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    
    /**
     * The cancel and offer buttons exist only when not in portrait, and stay null otherwise.
     */
    private ImageView vCancelButton_ = null;
    private final RelativeLayout.LayoutParams vCancelButtonParam_ = new RelativeLayout.LayoutParams(0, 0);
    
    private ImageView vOfferButton_ = null;
    private final RelativeLayout.LayoutParams vOfferButtonParam_ = new RelativeLayout.LayoutParams(0, 0);
    
    /**
     * Every image view added to the portrait column, kept so onDestroy can drop their bitmaps.
     */
    private final ArrayList<ImageView> rewardViewStore_ = new ArrayList<ImageView>();
    
    
    //画像
    private final ArrayList<Bitmap> bmps_ = new ArrayList<Bitmap>();
    
    /**
     * Each index records bmps_.size() just before its add in onLoadRes, so with a fresh list they
     * are 0, 1, 2 and 3.
     */
    private int bmpDialogId_;
    private int bmpAppDriverId_;
    private int bmpCARewardId_;
    private int bmpCancelId_;
    
    //エンジン系
    private Activity activity_;
    
    /**
     * Makes setupOfferwalls run once per instance; later starts reuse the views built then, even
     * if the seating list has changed.
     */
    private boolean isSeated_;
        
    
    
    public OfferwallView(Activity activity) {
        super(activity);
        
        activity_ = activity;
        isSeated_ = false;
    }

    /**
     * The orientation given here fixes which set of views exists and which layout every later call
     * uses.
     */
    public void onCreate(int orientation) {
        //画像を取得
        onLoadRes();
        
        orientation_ = orientation;
        
        curtain_ = new View(activity_);
        curtain_.setClickable(true);
        // Black at alpha 0xc0 (192 of 255), about 75% opaque.
        curtain_.setBackgroundColor(Color.argb(0xc0, 0, 0, 0));
        
        //ダイアログ本体を生成
        dialog_= new ImageView(activity_);
        dialog_.setImageBitmap(bmps_.get(bmpDialogId_));
        
        if (orientation_ == Configuration.ORIENTATION_PORTRAIT) {
            //報酬系の親を生成
            scrollView_ = new ScrollView(activity_);
            
            scrollContainer_ = new LinearLayout(activity_);
            scrollContainer_.setOrientation(LinearLayout.VERTICAL);
            
            // The scroll view holds one vertical column, which setupOfferwalls fills.
            scrollView_.addView(scrollContainer_, scrollContainerParam_);
        }
        else {
            vOfferButton_ = new ImageView(activity_);
            vOfferButton_.setScaleType(ScaleType.FIT_XY);
            
            //キャンセルボタンの生成
            vCancelButton_ = new ImageView(activity_);
            vCancelButton_.setImageBitmap(bmps_.get(bmpCancelId_));
            vCancelButton_.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Cancelling only posts the end event and does not remove the views.
                    EventQueue.postUIEvent(new UIEvent(UIEvent.TypeOfferwallEnd));
                }
            });
            vCancelButton_.setScaleType(ScaleType.FIT_XY);
        }
    }
    
    public void onDestroy() {
        //画像を除去
        for (int i = 0; i < rewardViewStore_.size(); i++) {
            ImageView  v = rewardViewStore_.get(i);
            v.setImageBitmap(null);
        }
        rewardViewStore_.clear();
        
        scrollView_ = null;
        scrollContainer_ = null;
        
        if (vCancelButton_ != null) vCancelButton_.setImageBitmap(null);
        vCancelButton_ = null;
        
        if (vOfferButton_ != null) vOfferButton_.setImageBitmap(null);
        vOfferButton_ = null;
        
        if (dialog_ != null) dialog_.setImageBitmap(null);
        dialog_ = null;
        
        onUnloadRes();
    }

    public void onResume() {
    }

    public void onSuspend() {
        
    }

    /**
     * Example in portrait at 1080x1920: scale = min(2.25, 4.0) = 2.25, the dialog is 1080x1080 at
     * (0, 420), and the scroll area is 990x742 at (45, 735).
     */
    public void onUpdateLayout(int x, int y, int width, int height) {
        width_  = width;
        height_ = height;
        
        {
            if (orientation_ == Configuration.ORIENTATION_PORTRAIT) {
                float scaleX = (float)width_ / 480;
                float scaleY = (float)height_ / 480;
                
                scale_ = scaleX < scaleY ? scaleX : scaleY;
                
                int dwidth = (int)(480 * scale_);
                int dheight = (int)(480 * scale_);
                
                dialogParam_.width = dwidth;
                dialogParam_.height = dheight;
                dialogParam_.leftMargin = (width_ - dwidth) / 2;
                dialogParam_.topMargin = (height_ - dheight) / 2;
                
                int cwidth = (int)(440 * scale_);
                int cheight = (int)(330 * scale_);
                scrollViewParam_.width = cwidth;
                scrollViewParam_.height = cheight;
                scrollViewParam_.leftMargin = (width_ - cwidth) / 2;
                scrollViewParam_.topMargin = (height_ - dheight) / 2 + (int)(140 * scale_);
            }
            else {
                // Example at 1920x1080: scale 1.5, the dialog is 1302x747 at left 309 and top
                // 166-48=118, the offer button is 514x172 at (703, 518), and the cancel button is
                // 673x69 at (623, 842).
                float scaleX = (float)width_ / 1280;
                float scaleY = (float)height_ / 720;
                
                scale_ = scaleX < scaleY ? scaleX : scaleY;
                
                int dwidth = (int)(868 * scale_);
                int dheight = (int)(498 * scale_);
                dialogParam_.width = dwidth;
                dialogParam_.height = dheight;
                dialogParam_.leftMargin = (width_ - dwidth) / 2;
                dialogParam_.topMargin = (height_ - dheight) / 2 - (int)(32 * scale_);
                
                vOfferButtonParam_.width = (int)(343 * scale_);
                vOfferButtonParam_.height = (int)(115 * scale_);
                vOfferButtonParam_.leftMargin = (width_ - vOfferButtonParam_.width) / 2;
                vOfferButtonParam_.topMargin = dialogParam_.topMargin + (int)(267 * scale_);
                
                vCancelButtonParam_.width = (int)(449 * scale_);
                vCancelButtonParam_.height = (int)(46 * scale_);
                vCancelButtonParam_.leftMargin = (width_ - vCancelButtonParam_.width) / 2;
                vCancelButtonParam_.topMargin = dialogParam_.topMargin + (int)(483 * scale_);
            }
        }
    }
    
    /**
     * Portrait adds one button per recognised id, in list order, so a repeated id gives repeated
     * buttons; it then always adds a cancel button. Other orientations use only the first
     * recognised id, and if none is found the offer button keeps no image and no click handler.
     */
    private void setupOfferwalls(String[] reqAry) {
        if (orientation_ == Configuration.ORIENTATION_PORTRAIT) {
            for (int i = 0; i < reqAry.length; i++) {
                String itr = reqAry[i];
                
                if (itr.equals(AppDriverId)) {
                    ImageView imgView = new ImageView(activity_);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
                    
                    imgView.setImageBitmap(bmps_.get(bmpAppDriverId_));
                    imgView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventQueue.postUIEvent(new UIEvent(UIEvent.TypeAppDriverOfferwall));
                        }
                    });
                    imgView.setScaleType(ScaleType.FIT_XY);
                    
                    lp.leftMargin = 0;
                    lp.topMargin = 0;
                    // Sized from scale_ when this runs, so onUpdateLayout must run first; with
                    // scale_ still 0 the buttons get zero size, and later layouts do not resize
                    // them.
                    lp.width = (int)(440 * scale_);
                    lp.height = (int)(120 * scale_);
                    
                    rewardViewStore_.add(imgView);
                    scrollContainer_.addView(imgView, lp);
                }
                else if (itr.equals(CARewardId)) {
                    ImageView imgView = new ImageView(activity_);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
                    
                    imgView.setImageBitmap(bmps_.get(bmpCARewardId_));
                    imgView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventQueue.postUIEvent(new UIEvent(UIEvent.TypeCARewardOfferwall));
                        }
                    });
                    imgView.setScaleType(ScaleType.FIT_XY);
                    
                    lp.leftMargin = 0;
                    lp.topMargin = 0;
                    lp.width = (int)(440 * scale_);
                    lp.height = (int)(120 * scale_);
                    
                    rewardViewStore_.add(imgView);
                    scrollContainer_.addView(imgView, lp);
                }
            }
            
            //最後にキャンセルボタンを追加
            {
                ImageView imgView = new ImageView(activity_);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
                
                imgView.setImageBitmap(bmps_.get(bmpCancelId_));
                imgView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventQueue.postUIEvent(new UIEvent(UIEvent.TypeOfferwallEnd));
                    }
                });
                imgView.setScaleType(ScaleType.FIT_XY);
                
                lp.leftMargin = 0;
                lp.topMargin = 0;
                lp.width = (int)(440 * scale_);
                lp.height = (int)(120 * scale_);
                
                rewardViewStore_.add(imgView);
                scrollContainer_.addView(imgView, lp);
            }
        }
        else {
            for (int i = 0; i < reqAry.length; i++) {
                String itr = reqAry[i];
                
                if (itr.equals(AppDriverId)) {
                    vOfferButton_.setImageBitmap(bmps_.get(bmpAppDriverId_));
                    vOfferButton_.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventQueue.postUIEvent(new UIEvent(UIEvent.TypeAppDriverOfferwall));
                        }
                    });
                    
                    break;
                }
                
                if (itr.equals(CARewardId)) {
                    vOfferButton_.setImageBitmap(bmps_.get(bmpCARewardId_));
                    vOfferButton_.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventQueue.postUIEvent(new UIEvent(UIEvent.TypeCARewardOfferwall));
                        }
                    });
                    
                    break;
                }
            }
        }
    }
    
    public void start() {
        // The list decides what is shown; in portrait, one entry skips the dialog and zero entries
        // end the offerwall at once.
        String[] reqAry = Utils.getOfferwallSeatingNDK();
        
        if (orientation_ == Configuration.ORIENTATION_PORTRAIT) {
            // A single unrecognised id posts nothing and shows nothing.
            if (reqAry.length == 1) {
                if (reqAry[0].equals(AppDriverId)) {
                    EventQueue.postUIEvent(new UIEvent(UIEvent.TypeAppDriverOfferwall));
                }
                else if (reqAry[0].equals(CARewardId)) {
                    EventQueue.postUIEvent(new UIEvent(UIEvent.TypeCARewardOfferwall));
                }
            }
            else if (reqAry.length > 1) {
                // end() must run between two start() calls, since adding a view that already has a
                // parent throws.
                addView(curtain_, curtainParam_);
                addView(dialog_, dialogParam_);
                addView(scrollView_, scrollViewParam_);
                
                if (isSeated_ == false) {
                    isSeated_ = true;
                    
                    setupOfferwalls(reqAry);
                }
            }
            else {
                EventQueue.postUIEvent(new UIEvent(UIEvent.TypeOfferwallEnd));
            }
        }
        else {
            // Outside portrait the dialog is always shown, whatever the list length.
            if (isSeated_ == false) {
                isSeated_ = true;
                
                setupOfferwalls(reqAry);
            }
            addView(curtain_, curtainParam_);
            addView(dialog_, dialogParam_);
            addView(vOfferButton_, vOfferButtonParam_);
            addView(vCancelButton_, vCancelButtonParam_);
        }
    }
    
    public void end() {
        // Assumes onCreate has run, since curtain_ and dialog_ are read without a null check; the
        // optional views are removed only if they exist and are attached.
        if (curtain_.getParent() != null) removeView(curtain_);
        if (dialog_.getParent() != null) removeView(dialog_);
        if (scrollView_ != null && scrollView_.getParent() != null) removeView(scrollView_);
        if (vOfferButton_ != null && vOfferButton_.getParent() != null) removeView(vOfferButton_);
        if (vCancelButton_ != null && vCancelButton_.getParent() != null) removeView(vCancelButton_);
    }
    
    /**
     * Each index is taken before its add, so it points at the bitmap added just after it.
     */
    private void onLoadRes() {
        //ダイアログ
        bmpDialogId_ = bmps_.size();
        bmps_.add(loadAssetBitmap("offerwall/dialog.png"));
        
        bmpAppDriverId_ = bmps_.size();
        bmps_.add(loadAssetBitmap("offerwall/button1.png"));
        
        bmpCARewardId_ = bmps_.size();
        bmps_.add(loadAssetBitmap("offerwall/button2.png"));
        
        bmpCancelId_ = bmps_.size();
        bmps_.add(loadAssetBitmap("offerwall/button_cancel.png"));
    }
    
    private void onUnloadRes() {
        //画像を解放
        for (int i = 0; i < bmps_.size(); i++) {
            Bitmap bmp = bmps_.get(i);
            bmp.recycle();
        }
        bmps_.clear();
    }
    
    private static Bitmap loadAssetBitmap(String bitmapName){
        // Reads the whole asset into memory and decodes it from that byte array.
        byte[] data = Utils.loadAssets(bitmapName);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
