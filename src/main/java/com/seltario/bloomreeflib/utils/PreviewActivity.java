/*
 * Shows a full-screen image, loaded by Glide from the intent's "Path" extra with an error
 * drawable, and lets the user pan it with one finger and pinch-zoom it with two. The touch
 * listener keeps a live matrix and a saved matrix. Each gesture start copies the live matrix into
 * the saved one. Each move rebuilds the live matrix from the saved one plus the offset or scale
 * since that start, so changes never pile up event by event. A touch that lifts where it went down
 * closes the screen through onBackPressed.
 */
package com.seltario.bloomreeflib.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.seltario.bloomreeflib.R;
import com.seltario.bloomreeflib.controls.ResizableImageView;
import com.seltario.bloomreeflib.core.BaseApplication;
import com.bumptech.glide.Glide;

public class PreviewActivity extends Activity {
	ResizableImageView	imgCapture;
	/**
	 * Gesture states: DRAG after the first finger goes down, ZOOM after a second finger lands more
	 * than 10 px away, NONE after any extra finger lifts.
	 */
	int					NONE				= 0;
	int					DRAG				= 1;
	int					ZOOM				= 2;
	int					mode				= NONE;
	Matrix				matrix				= new Matrix();
	Matrix				savedMatrix			= new Matrix();
	PointF				startPoint			= new PointF();
	PointF				midPoint			= new PointF();
	/**
	 * Finger spacing when the zoom began; it is the divisor of every zoom scale.
	 */
	float				oldDist				= 1f;
	/**
	 * Largest x and y movement, in pixels, between down and up that still counts as a tap.
	 */
	private static final float	TOUCH_THRESHOLD	= 0.005f;
	/**
	 * The matrix starts as identity, so the view's reported ratios are applied to it once, on the
	 * first touch.
	 */
	boolean isInit=false;
	boolean okToBack;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		imgCapture = (ResizableImageView) findViewById(R.id.imgCapture);
		matrix = new Matrix();
		savedMatrix = new Matrix();
		startPoint = new PointF();
		midPoint = new PointF();
		oldDist = 1f;
		isInit = false;
		try {
			Intent intent = getIntent();
			System.gc();
			String path = intent.getStringExtra("Path");
			Glide.with(BaseApplication.getContext())
			.load(path).dontAnimate().error(R.drawable.image_not_found).into(imgCapture);
		}catch(Exception ex){
			if(ex!=null){
				LOG.saveLOG(ex);
			}
		}
		imgCapture.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				okToBack = false;
				try {
					final ResizableImageView view = (ResizableImageView) v;
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							if(!isInit){
								matrix.setScale(imgCapture.getImageWidthRatio(), imgCapture.getImageHeightRatio());
								isInit = true;
							}
							savedMatrix.set(matrix);
							startPoint.set(event.getX(), event.getY());
							mode = DRAG;
							break;
						case MotionEvent.ACTION_POINTER_DOWN:
							oldDist = spacing(event);
							// Spacing of 10 px or less is ignored, which keeps a near-zero divisor
							// out of newDist / oldDist.
							if (oldDist > 10f) {
								savedMatrix.set(matrix);
								midPoint(midPoint, event);
								mode = ZOOM;
							}
							break;
						case MotionEvent.ACTION_MOVE:
							if (mode == DRAG) {
								matrix.set(savedMatrix);
								matrix.postTranslate(event.getX() - startPoint.x, event.getY()- startPoint.y);
							} else if (mode == ZOOM) {
								float newDist = spacing(event);
								if (newDist > 10f) {
									matrix.set(savedMatrix);
									// Example: fingers 100 px apart at pointer-down and 150 px now
									// give scale 1.5 about the midpoint saved then.
									float scale = newDist / oldDist;
									matrix.postScale(scale, scale, midPoint.x, midPoint.y);
								}
							}
							break;
						case MotionEvent.ACTION_UP:
							// A tap is a release within TOUCH_THRESHOLD of the down point on both
							// axes.
							float dY = event.getY() - startPoint.y;
							if(Math.abs(event.getX() - startPoint.x) < TOUCH_THRESHOLD
									&& Math.abs(dY) < TOUCH_THRESHOLD){
								onBackPressed();
							};
							break;
						case MotionEvent.ACTION_POINTER_UP:
							// With mode NONE, the remaining finger's moves change nothing until a
							// new ACTION_DOWN.
							mode = NONE;
							break;
					}
					// MATRIX scale type is needed or the view ignores the image matrix; it is
					// reapplied after every event.
					imgCapture.setScaleType(ImageView.ScaleType.MATRIX);
					view.setImageMatrix(matrix);
				} catch (Exception ex) {}
				// Returning true consumes the event, so this view keeps getting the rest of the
				// gesture.
				return true;
			}
			@SuppressLint("FloatMath")
			private float spacing(MotionEvent event) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				return (float) Math.sqrt(x * x + y * y);
			}
			// Average of pointers 0 and 1, e.g. (0,0) and (40,20) give (20,10).
			private void midPoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}
		});
	}
}
