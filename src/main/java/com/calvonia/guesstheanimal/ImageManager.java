/*
 * Shows a level's picture as either one large square image or four smaller images. It also lets
 * the player tap a small image to zoom it to full size and tap again to shrink it. Sizes are
 * measured once, from the container's width on its first pre-draw, and stored in the two dimension
 * fields. loadImages later resets views to these sizes. mScaledImage records which small image is
 * zoomed, so clicks, zoom animations and updateImageZoom all share that one state.
 */
package com.calvonia.guesstheanimal;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public final class ImageManager
{
	private App mApp = null;
	
	private RelativeLayout	mImageLayout;
	private ImageView		mImage;
	private ImageView		mImage0;
	private ImageView		mImage1;
	private ImageView		mImage2;
	private ImageView		mImage3;
	
	/**
	 * Pixel sizes stay 0 until the first pre-draw with a positive measured width sets them.
	 */
	private int mImageSmallDimension = 0;
	private int mImageBigDimension = 0;
	/**
	 * Length of each zoom animation, in milliseconds.
	 */
	private final int mAnimationDuration = 150;
	/**
	 * The small image currently shown at full size, or null when none is zoomed.
	 */
	private ImageView mScaledImage = null;
	
	/**
	 * Animates size by changing the view's layout width and height each frame, not by a drawing
	 * transform. The neighbouring views are therefore laid out around the true size.
	 * willChangeBounds returns true for this reason.
	 */
	private class ScaleImageAnimation extends Animation 
	{
		private int mStartDimension = 0;
		private int mStopDimension = 0;
		private ImageView mImage = null;
		
		public ScaleImageAnimation(ImageView view, int startDimension, int stopDimension) 
		{
			mImage = view;
			mStartDimension = startDimension;
			mStopDimension = stopDimension;
		}
	
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) 
		{
			// Linear step between the two sizes; for example, from 267 to 540 at time 0.5 gives
			// 267 + 273 * 0.5 = 403.5, truncated to 403.
			int dimension = (int) (mStartDimension + (mStopDimension - mStartDimension) * interpolatedTime);
	      	mImage.getLayoutParams().width  = dimension;
    		mImage.getLayoutParams().height = dimension;
	      	// Changing layout params alone does not resize the view; the container has to lay out
	      	// again on every frame.
	      	mImageLayout.requestLayout();
		}
	
		@Override
		public void initialize(	int width, int height,
								int parentWidth, int parentHeight) 
		{
	  		super.initialize(width, height, parentWidth, parentHeight);
		}
	
		@Override
		public boolean willChangeBounds() 
		{
			return true;
		}
	}	
	
	/**
	 * The game activity's views must already exist, because all six views are looked up here.
	 * Sizes are filled in later, by the pre-draw listener that prepareImageSize registers.
	 */
	public ImageManager(App app)
	{
	    super();

	    mApp = app;
	    mImageLayout	= (RelativeLayout) app.game.findViewById(R.id.game_image_layout);
	    mImage			= (ImageView) app.game.findViewById(R.id.game_image);
	    mImage0			= (ImageView) app.game.findViewById(R.id.game_image_0);
	    mImage1			= (ImageView) app.game.findViewById(R.id.game_image_1);
	    mImage2			= (ImageView) app.game.findViewById(R.id.game_image_2);
	    mImage3			= (ImageView) app.game.findViewById(R.id.game_image_3);
	    
	    prepareImageSize();
	    prepareImageAnimations();
	}
	
    /**
     * Tries the single large image first and falls back to four images with indices 0 to 3. If a
     * resource for one index is missing, that view keeps whatever it showed before.
     */
    public void loadImages(int levelNo)
    {
		boolean hasOneImage = loadImage(levelNo, -1);
		
		if (hasOneImage == false) {
			loadImage(levelNo, 0);
			loadImage(levelNo, 1);
			loadImage(levelNo, 2);
			loadImage(levelNo, 3);
		}
		 
		prepareImageVisibility(hasOneImage);
		// Also clears any zoom left over from the previous level.
		initImageSize();
    }

    private void prepareImageVisibility(boolean hasOneImage)
    {
		mImage.setVisibility( (hasOneImage == true) ? View.VISIBLE : View.INVISIBLE);
		mImage0.setVisibility((hasOneImage == true) ? View.INVISIBLE : View.VISIBLE);
		mImage1.setVisibility((hasOneImage == true) ? View.INVISIBLE : View.VISIBLE);
		mImage2.setVisibility((hasOneImage == true) ? View.INVISIBLE : View.VISIBLE);
		mImage3.setVisibility((hasOneImage == true) ? View.INVISIBLE : View.VISIBLE);    	
    }
    
    /**
     * Before the first measurement both sizes are 0, so calling this too early gives the views
     * zero size.
     */
    private void initImageSize()
    {
    	mScaledImage = null;
    	
    	mImage.getLayoutParams().width  = mImageBigDimension;
		mImage.getLayoutParams().height = mImageBigDimension;

		mImage0.getLayoutParams().width = mImageSmallDimension;
		mImage0.getLayoutParams().height= mImageSmallDimension;
		
		mImage1.getLayoutParams().width = mImageSmallDimension;
		mImage1.getLayoutParams().height= mImageSmallDimension;
		
		mImage2.getLayoutParams().width = mImageSmallDimension;
		mImage2.getLayoutParams().height= mImageSmallDimension;
		
		mImage3.getLayoutParams().width = mImageSmallDimension;
		mImage3.getLayoutParams().height= mImageSmallDimension;
    }
    
    /**
     * Puts the full size back on the zoomed image; the letter touch handler calls this after each
     * touch event.
     */
    public void updateImageZoom()
    {
	    if (mScaledImage != null) {
	    	mScaledImage.getLayoutParams().width = mImageBigDimension;
	    	mScaledImage.getLayoutParams().height= mImageBigDimension;
	    }    	
    }
    
    /**
     * Builds resource and view names from the level; for level 3 and index 1 this gives the
     * drawable "level_3_image_1" and the view "game_image_1". Index -1 selects "level_3_image" and
     * "game_image".
     */
    @SuppressLint("DefaultLocale")
	private boolean loadImage(int levelNo, int index)
    {
		String sImageResourceName = "";
		String sImageViewName = "";
		
		if (index == -1) {
			sImageResourceName = String.format("level_%d_image", levelNo);
			sImageViewName = "game_image";
		}
		else {
			sImageResourceName = String.format("level_%d_image_%d", levelNo, index);
			sImageViewName = String.format("game_image_%d", index);
		}
		
		int iImageResourceID = mApp.game.getResources().getIdentifier(sImageResourceName,
				"drawable", mApp.game.getPackageName());
		
		boolean result = false;
		// getIdentifier returns 0 when no drawable has that name, so the method returns false and
		// leaves the view unchanged.
		if (iImageResourceID != 0) {
			int iImageViewID = mApp.game.getResources().getIdentifier(sImageViewName,
				"id", mApp.game.getPackageName());
			ImageView imageView = (ImageView) mApp.game.findViewById(iImageViewID);
			imageView.setImageResource(iImageResourceID);
			animateImage(imageView);
	    	result = true;
		}
		
		return result;
    }
    
    private void animateImage(ImageView imageView)
    {
		Animation scaleAnimation = AnimationUtils.loadAnimation(mApp.game, R.anim.image_blend);
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(scaleAnimation);
		// setAnimation starts the fade when the view is next drawn, not at once.
		imageView.setAnimation(set);
	}
    
    private void prepareImageSize()
    {
		// Converts a 2 dp gap to pixels with rounding; at density 3.0 this gives (int)(6.5) = 6.
		float scale = mApp.game.getResources().getDisplayMetrics().density;
		final int iGap = (int) (2 * scale + 0.5f);
        ViewTreeObserver vto = mImageLayout.getViewTreeObserver();
		ViewTreeObserver.OnPreDrawListener pdl = new ViewTreeObserver.OnPreDrawListener()
		{
			public boolean onPreDraw()
			{
				// The listener may fire before layout, when the width is still 0. In that case it
				// stays registered and tries again on the next frame.
				mImageBigDimension = mImageLayout.getMeasuredWidth();
				if (mImageBigDimension > 0) {
					// Sets the container's height to its width so the image area is square; with a
					// width of 1080, the large size is 1080 and each small size is 540 - 6 = 534.
					mImageLayout.getLayoutParams().height = mImageBigDimension;
					mImage.getLayoutParams().width  = mImageBigDimension;
					mImage.getLayoutParams().height = mImageBigDimension; 

					mImageSmallDimension = mImageBigDimension / 2 - iGap;
					mImage0.getLayoutParams().width = mImageSmallDimension;
					mImage0.getLayoutParams().height= mImageSmallDimension;
					
					mImage1.getLayoutParams().width = mImageSmallDimension;
					mImage1.getLayoutParams().height= mImageSmallDimension;
					
					mImage2.getLayoutParams().width = mImageSmallDimension;
					mImage2.getLayoutParams().height= mImageSmallDimension;
					
					mImage3.getLayoutParams().width = mImageSmallDimension;
					mImage3.getLayoutParams().height= mImageSmallDimension;
					// The new sizes take effect only after another layout pass.
					mImageLayout.requestLayout();
					// Removed after the first successful measurement, so the sizes are computed
					// only once.
					mImageLayout.getViewTreeObserver().removeOnPreDrawListener(this);
				}
				
				// Returning true lets the current frame draw.
				return true;
			}
		};		     
      
      	vto.addOnPreDrawListener(pdl);	
    }
    
    private void prepareImageAnimations()
    {
		// Only the four small images get this listener. If any image is zoomed, a click shrinks
		// the clicked view; otherwise it grows the clicked view.
		View.OnClickListener onClickListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ImageView image = (ImageView) v;
				Animation imageAnimation = null;
				if (mScaledImage != null) {
					imageAnimation = createZoomOutImageAnimation(image);
				}
				else {
					imageAnimation = createZoomInImageAnimation(image);
				}
				
				imageAnimation.setDuration(mAnimationDuration);
				image.startAnimation(imageAnimation);
			}
		};      
		
		mImage0.setOnClickListener(onClickListener);
		mImage1.setOnClickListener(onClickListener);
		mImage2.setOnClickListener(onClickListener);
		mImage3.setOnClickListener(onClickListener);		
    }
    
    /**
     * At the start it hides the other three small images, so the growing one has the space to
     * itself. mScaledImage is set only when the animation ends.
     */
    private Animation createZoomInImageAnimation(final ImageView image)
    {
		Animation.AnimationListener animationListener = new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{
				mImage0.setVisibility( mImage0.equals(image) ? View.VISIBLE : View.INVISIBLE);
				mImage1.setVisibility( mImage1.equals(image) ? View.VISIBLE : View.INVISIBLE);
				mImage2.setVisibility( mImage2.equals(image) ? View.VISIBLE : View.INVISIBLE);
				mImage3.setVisibility( mImage3.equals(image) ? View.VISIBLE : View.INVISIBLE);
			}

			public void onAnimationRepeat(Animation animation)
			{
				//do nothing
			}
			
			public void onAnimationEnd(Animation animation)
			{
		    	mScaledImage = image;				
			}
		};

		Animation animation = new ScaleImageAnimation(image,
				mImageSmallDimension, mImageBigDimension);
		animation.setAnimationListener(animationListener);		
		return animation;
    }
    
    /**
     * Shrinks from full size to small size; all four images are shown again, and the zoom cleared,
     * only when the animation ends.
     */
    private Animation createZoomOutImageAnimation(final ImageView image)
    {
		Animation.AnimationListener animationListener = new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{
				//do nothing
			}

			public void onAnimationRepeat(Animation animation)
			{
				//do nothing
			}
			
			public void onAnimationEnd(Animation animation)
			{
				mImage0.setVisibility(View.VISIBLE);
				mImage1.setVisibility(View.VISIBLE);
				mImage2.setVisibility(View.VISIBLE);
				mImage3.setVisibility(View.VISIBLE);
		    	mScaledImage = null;
			}
		};

		Animation animation = new ScaleImageAnimation(image,
				mImageBigDimension, mImageSmallDimension);
		animation.setAnimationListener(animationListener);		
		return animation;   	
    }
}
