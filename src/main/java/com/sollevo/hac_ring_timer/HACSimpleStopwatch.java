/*
 * Draws a square countdown ring: a filled circle with a hole, a wedge that sweeps clockwise from
 * twelve o'clock as time passes, two centred text lines, and optional images behind the ring and
 * on its top, bottom, left and right. Callers set sizes as percentages of half the view width,
 * along with colours, images, duration and time remaining, then call startAnimation. Each onDraw
 * derives the radii and calls setAnimationParams, which turns wall-clock time since the start into
 * the wedge angle, the countdown text and the top-image choice, and then paints. Every frame
 * invalidates the view, so it redraws continuously. stopAnimation freezes the pose by zeroing the
 * duration. After the turn plus two wait times, the AtFinishingTask callback is notified.
 */
package com.sollevo.hac_ring_timer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class HACSimpleStopwatch extends View{
private Paint mPaint = new Paint();
private Path mPath = new Path();
Resources res = getResources();
/**
 * Sweep of the coloured wedge in degrees, clockwise from twelve o'clock; 359 stands for a full
 * ring because Path.arcTo treats the sweep mod 360, so 360 would draw nothing.
 */
private float timeSector;
/**
 * Seconds still to run when the animation starts; together with duration it fixes where the wedge
 * begins.
 */
private long timeRemaining = 0;
/**
 * duration is in seconds and zero means stopped; elapsedTime is milliseconds since startTime,
 * recomputed on each frame.
 */
private long duration,elapsedTime;
private long startTime = System.currentTimeMillis();
private Typeface mFancyTypeface;
private String textLine1, textLine2;
private float pctFontLine1, pctFontLine2;
private int 	lineColor1, lineColor2;
private float pctLine1FromCenter, pctLine2FromCenter;
private float pctOutterRadius, pctInnerRadius, pctFancyImageBox;
private float margin = 0, offsetBox = 0;
/**
 * Pixel sizes recomputed in onDraw from the percentages; superRadius is half the measured width
 * and is the centre coordinate on both axes.
 */
private float outterRadius, innerRadius, fancyImageBox,superRadius;
/**
 * switchTopImage is 0 or 1 and picks fancyTopImage or fancyTopImage2; a zero image id means that
 * image is not drawn.
 */
private int fancyTopImage, fancyTopImage2, switchTopImage, fancyBottomImage, fancyLeftImage,fancyRightImage,fancyBackgroundImage;
private int canvasColor, ringColor, sectorColor;
private AtFinishingTask atFinishingTask;
private boolean showPauseBeforeRestart, showPauseAfterRestart;
/**
 * All four are milliseconds, compared against elapsedTime.
 */
private int pauseBeforeRestart, pauseAfterRestart, waitTime1, waitTime2;

/**
 * Counted from the moment the turn completes: the ring resets after waitTime1, and the callback
 * fires after waitTime1 plus waitTime2.
 */
public void setWaitTime1( int Wait1) {waitTime1 = Wait1;}

public void setWaitTime2( int Wait2) {waitTime2 = Wait2;}

public void setPauseBeforeRestart( int WaitTime) {pauseBeforeRestart = WaitTime;}

public void setPauseAfterRestart( int WaitTime) {pauseAfterRestart = WaitTime;}

public void setAtFinishingTask(AtFinishingTask callback){
	  	atFinishingTask=callback;
	  }
public void setTimeRemaining (long seconds) {
		timeRemaining = seconds;
		if (seconds>0){textLine2 = String.format(
				   "0:%02d",(seconds-1));
		}
		else {textLine2 = "0:00";}
	}
public void setShowPauseBeforeRestart (boolean showPause) {
	showPauseBeforeRestart = showPause;
}
public void setShowPauseAfterRestart (boolean showPause) {
	showPauseAfterRestart = showPause;
}
public void setElapsedTime (long millisec) {elapsedTime=millisec;}
public void setDuration (long seconds) {duration = seconds;	}
public void setPctFontLine1 (float percentage) {pctFontLine1 = percentage;}
public void setPctFontLine2 (float percentage) {pctFontLine2 = percentage;}
public void setLineColor1 (int color) {lineColor1 = color;}
public void setLineColor2 (int color) {lineColor2 = color;}
public void setPctLine1FromCenter (float percentage) {pctLine1FromCenter = percentage;	}
public void setPctLine2FromCenter (float percentage) {pctLine2FromCenter = percentage;	}
public void setTextLine1 (String textLine1) {this.textLine1 = textLine1;}
public void setTextLine2 (String textLine2) {this.textLine2 = textLine2;}
public void setFancyTopImage (int image) {fancyTopImage = image;}
public void setFancyTopImage2 (int image) {fancyTopImage2 = image;}
public void setFancyBottomImage (int image) {fancyBottomImage = image;}
public void setFancyLeftImage (int image) {fancyLeftImage = image;}
public void setFancyRightImage (int image) {fancyRightImage = image;}
public void setFancyBackgroundImage (int image) {fancyBackgroundImage = image;}
public float getPctOutterRadius () {return pctOutterRadius;}
public void setPctOutterRadius (float percentage) {pctOutterRadius = percentage;	}
public float getPctInnerRadius () {return pctInnerRadius;}
public void setPctInnerRadius (float percentage) {pctInnerRadius = percentage;	}
public float getPctFancyImageBox () {return pctFancyImageBox;}
public void setPctFancyImageBox (float percentage) {pctFancyImageBox = percentage;	}
public void setMargin (float margin) {this.margin = margin;	}
public void setOffsetBox (float offsetBox) {this.offsetBox = offsetBox;	}
public void setCanvasColor (int color) {canvasColor = color;}
public void setRingColor (int color) {ringColor = color;}
public void setSectorColor (int color) {sectorColor = color;}
public void setTimeSector (float sector){timeSector = sector;}
public HACSimpleStopwatch(Context context) {
	super(context);}

	public HACSimpleStopwatch(Context context, AttributeSet attrs) {
		super(context, attrs);}

	public HACSimpleStopwatch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	}

	@Override
	protected  void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
 
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
 
        // Under UNSPECIFIED the offered width is taken; height defaults to the width so the view
        // is square.
        int chosenWidth = widthSize;
        int chosenHeight = chosenWidth;
 
        if (widthMode == MeasureSpec.EXACTLY) {
            chosenWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            chosenWidth = Math.min(chosenWidth, widthSize);
        }
 
        if (heightMode == MeasureSpec.EXACTLY) {
            chosenHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            chosenHeight = Math.min(chosenHeight, heightSize);
        }
        // All drawing is laid out from the width; the height does not enter superRadius.
        superRadius = 0.5f*chosenWidth;
       
    	setMeasuredDimension(chosenWidth, chosenHeight);
 
    }
@Override
    protected void onDraw(Canvas canvas) {
	   
    	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Radii and image box are percentages of superRadius, e.g. 90 with a 300 px half width
		// gives 270 px.
		outterRadius = getPctOutterRadius()*superRadius/100;
		innerRadius = getPctInnerRadius()*superRadius/100;
		fancyImageBox = getPctFancyImageBox()*superRadius/100;    
    	// Must run before any painting, since it sets timeSector, textLine2 and switchTopImage for
    	// this frame.
    	setAnimationParams (canvas);
      
    	if ((outterRadius-innerRadius)>fancyImageBox)
		{offsetBox = (fancyImageBox-outterRadius-innerRadius)/2f;}
		else offsetBox = 0;
      
        // margin is the gap from the view edge to the outer circle; it keeps the wedge's oval
        // centred in turnArrow and places the top and left images.
        if (superRadius-outterRadius>0) {margin=superRadius-outterRadius;}
        else margin = 0;
        
        // Painting goes back to front: background, ring, wedge, text, then the ring images on top.
        if (fancyBackgroundImage != 0){
        	drawFancyBackgroundImage(canvas);
        }
        drawTimerSector (canvas);
        turnArrow(canvas);
       
        // Empty strings keep the length and getTextBounds calls in drawLines working.
        if (textLine1 == null) {
        	textLine1 = "";
        }
        if (textLine2 == null) {
        	textLine2 = "";
        }
        drawLines (canvas);
     
        // Both checks need fancyTopImage set, so fancyTopImage2 is shown only when fancyTopImage
        // is nonzero.
        if ((fancyTopImage != 0)&&(switchTopImage == 0)) {
        	drawFancyImageTop(canvas, fancyTopImage);
        }
        if ((fancyTopImage != 0)&&(switchTopImage == 1)) {
        	drawFancyImageTop(canvas, fancyTopImage2);
        }
        if (fancyBottomImage != 0){
        	drawFancyImageBottom(canvas);
        }
        if (fancyLeftImage != 0) {
        	drawFancyImageLeft(canvas);
        }
        if (fancyRightImage != 0) {
        drawFancyImageRight(canvas);
        }
        canvas.save();
        super.onDraw(canvas);
    }
    private void setAnimationParams (Canvas canvas) {
     
    	// Requesting the next frame before the duration check keeps the view redrawing even while
    	// stopped.
    	invalidate();
    	// Stopped or not yet given a duration: the ring and line 2 stay as they are and nothing
    	// finishes.
    	if (duration == 0) {
    		return;
    	}
    	float timeStep = 0.006f;
       // Fraction of the duration used before start, e.g. duration 30 and timeRemaining 20 give
       // 1/3, so the wedge starts at 120 degrees.
       float timeTurnPercentage = (1f*(duration-timeRemaining))/duration;
       // timeMultiplier times timeStep is 0.36/duration degrees per millisecond, one full turn in
       // duration seconds; with duration 30 that is 0.012 deg/ms, and the 240 degrees left take
       // 20000 ms, exactly timeRemaining seconds.
       float timeMultiplier = 60f/duration;
       float degrees;
       elapsedTime = System.currentTimeMillis() - startTime;
       // With nothing remaining the clock is pinned at 1000 ms, so the pose stops changing: waits
       // summing to at most 1000 fire the callback at once, otherwise the ring stays reset
       // (waitTime1 up to 1000) or full.
       if (timeRemaining==0){
    	    elapsedTime = 1000;
     	   }
    
      // With non-negative waits the thresholds are checked latest first: after both waits, after
      // waitTime1, then at turn end. The callback fires on every frame from then on while duration
      // stays nonzero, so setAtFinishingTask must have been called first.
      if (360f*(1f - timeTurnPercentage) <= timeMultiplier*timeStep*(elapsedTime - waitTime1 - waitTime2))
      { /** both waiting periods are over: notify the callback **/ 
    	  atFinishingTask.setAtFinishingTime();
      }
      else if (360f*(1f - timeTurnPercentage) <= timeMultiplier*timeStep*(elapsedTime - waitTime1))
      { /** first waiting period is over: reset the ring to the full duration **/
    	  setTimeSector(0);
          setTextLine2(String.format(
								"0:%02d",(duration-1)));
          switchTopImage =0;
      }
      else if (360f*(1f - timeTurnPercentage) <= timeMultiplier*timeStep*elapsedTime )
      { /** turn completed: keep the ring full until the first waiting period ends **/
    	  setTimeSector ( 359f);
          setTextLine2("0:00");
          switchTopImage = 1;
      }else {
    	  // The wedge grows from the already used part, e.g. 120 + 0.012*5000 = 180 degrees after
    	  // 5 s in the example above.
    	  degrees = 360f*timeTurnPercentage + timeMultiplier*timeStep*elapsedTime;
    	  setTimeSector ( degrees );
    	  switchTopImage = 0;
    	  if (showPauseBeforeRestart) {
    			// The last pauseBeforeRestart ms of the run already show the full ring and the
    			// second top image.
    			if ((elapsedTime+pauseBeforeRestart)>(timeRemaining*1000)) {
    				setTimeSector (359f); 
    				switchTopImage=1;
    			}
    		}
    	   if (showPauseAfterRestart) {
    			 // Milliseconds of the duration used before start; the empty ring is held while
    			 // the total used time is still under pauseAfterRestart.
    			 long timeConsume = (duration-timeRemaining)*1000;
    				if ((timeConsume<pauseAfterRestart)&&((timeConsume+elapsedTime)<pauseAfterRestart)) {
    						setTimeSector (0); 
    						switchTopImage=0;
    					}
    		}
    	  if (timeRemaining>0){
    	     // Whole seconds left minus one, using integer division, e.g. timeRemaining 20 and
    	     // elapsedTime 2500 give 20 - 2 - 1 = 17, shown as "0:17".
    	     setTextLine2(String.format(
				  "0:%02d",(timeRemaining-elapsedTime/1000-1)));
          }
          else {
        	  setTextLine2("0:00");
          }
    	 }

    }
    /**
     * Paints the ring as an outer disc in ringColor with an inner disc in canvasColor over it; the
     * paint's default fill style fills each circle.
     */
    private void drawTimerSector(Canvas canvas){
    	
		mPaint.setFilterBitmap(true);
		mPaint.setAntiAlias(true);
		mPaint.setColor(ringColor);
		mPaint.setStrokeWidth(2);
		setLayerType(View.LAYER_TYPE_SOFTWARE, mPaint);
		mPath.addCircle(superRadius, superRadius,outterRadius, Path.Direction.CW);
		mPath.close();
		canvas.drawPath(mPath, mPaint);
		// A fresh path stops the inner circle from being filled together with the outer one.
		mPath = new Path();
		mPath.addCircle(superRadius, superRadius,innerRadius, Path.Direction.CW);
		mPath.close();
		mPaint.setColor(canvasColor);
		canvas.drawPath(mPath, mPaint);
   
    }
    /**
     * Draws the elapsed wedge twice, out to the outer radius in sectorColor and then at the inner
     * radius in canvasColor, so only the ring band shows the colour.
     */
    private void turnArrow (Canvas canvas) {
    	mPath = new Path();
		mPath. moveTo(superRadius,superRadius);
		mPath.lineTo(superRadius,margin);
		RectF rectF = new RectF(margin, margin, 2*outterRadius+margin, 2*outterRadius+margin);
		// -90 degrees is twelve o'clock in Android's clockwise angle convention; the line to
		// (superRadius, margin) ends exactly where the arc begins.
		float startAngle = -90.0f;
		mPath.arcTo(rectF, startAngle, timeSector);
		mPath.close();
		mPaint.setColor(sectorColor);
		canvas.drawPath(mPath, mPaint);
		mPath = new Path();
		mPath. moveTo(superRadius,superRadius);
		mPath.lineTo(superRadius,superRadius-innerRadius);
		rectF = new RectF(superRadius-innerRadius, superRadius-innerRadius, superRadius+innerRadius, superRadius+innerRadius);
		startAngle = -90.0f;
		mPath.arcTo(rectF, startAngle, timeSector);
		mPath.close();
		mPaint.setColor(canvasColor);
		canvas.drawPath(mPath, mPaint);
    	
    }
    private void drawLines (Canvas canvas) {
    	
		mPaint.setColor(lineColor1);
		mPaint.setFakeBoldText(true); 
		Rect bounds = new Rect();
		Rect bounds2 = new Rect();
		mPaint.setTextSize(superRadius*pctFontLine1/100);
		mPaint.getTextBounds(textLine1, 0, textLine1.length(), bounds);
		canvas.drawText(textLine1,
							  				 superRadius-bounds.exactCenterX(),
							  				 superRadius-bounds.exactCenterY()-(pctLine1FromCenter*superRadius/100),
							  				 mPaint);
		mPaint.setColor(lineColor2);
    	mPaint.setTextSize(superRadius*pctFontLine2/100);
    	// the second line is centred using a fixed reference text so it does not jitter
    	mPaint.getTextBounds("9:99", 0, Math.min(textLine2.length(), "9:99".length()), bounds2);
    	// With "0:17", all four characters of "9:99" are measured, so every two-digit count gets
    	// the same offset.
    	canvas.drawText(textLine2,
				  				 superRadius-bounds2.exactCenterX(),
				  				 	superRadius -bounds2.exactCenterY()-(pctLine2FromCenter*superRadius/100),
				  				 mPaint);

    	
    }
    private void drawFancyImageTop(Canvas canvas, int imgCode){
    	Bitmap bmp = BitmapFactory.decodeResource(res,imgCode);
		Matrix matrix = new Matrix();
		// The scale makes the image width pctFancyImageBox percent of superRadius, e.g. 20 percent
		// of 300 px is 60 px, so a 120 px wide bitmap gets 0.5.
		float resizeScale = (superRadius * getPctFancyImageBox() / (100f * bmp.getScaledWidth(canvas)));
		matrix.postScale(resizeScale, resizeScale);
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		float coordX = superRadius - 0.5f * bmp.getWidth();
		// Centred horizontally and in the middle of the ring band above the centre.
		float coordY = margin+ (0.5f)*(outterRadius-innerRadius) - 0.5f * bmp.getHeight();
		canvas.drawBitmap(bmp,coordX,coordY,mPaint);                				 
    } 
    
    private void drawFancyImageBottom(Canvas canvas){
		Bitmap bmp = BitmapFactory.decodeResource(res,fancyBottomImage);
		Matrix matrix = new Matrix();
		float resizeScale = (superRadius * getPctFancyImageBox() / (100f * bmp.getScaledWidth(canvas)));
		matrix.postScale(resizeScale, resizeScale);
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		float coordX = superRadius - 0.5f * bmp.getWidth();
		// Vertical middle of the ring band below the centre.
		float coordY = superRadius + innerRadius +(0.5f)*(outterRadius-innerRadius) -  0.5f * bmp.getHeight();
		canvas.drawBitmap(bmp,coordX, coordY,mPaint);  	
    
    }
    private void drawFancyImageLeft(Canvas canvas){
    	
		Bitmap bmp = BitmapFactory.decodeResource(res,fancyLeftImage);
		Matrix matrix = new Matrix();
		float resizeScale = (superRadius * getPctFancyImageBox() / (100f * bmp.getScaledWidth(canvas)));
		matrix.postScale(resizeScale, resizeScale);
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		// Horizontal middle of the ring band left of the centre.
		float coordX = margin + (0.5f)*(outterRadius-innerRadius) - 0.5f * bmp.getWidth();
		float coordY = superRadius -  0.5f * bmp.getHeight();
		canvas.drawBitmap(bmp,coordX, coordY,mPaint);
    }
    private void drawFancyImageRight(Canvas canvas){
  
    	Bitmap bmp = BitmapFactory.decodeResource(res,fancyRightImage);
		Matrix matrix = new Matrix();
		float resizeScale = (superRadius * getPctFancyImageBox() / (100f * bmp.getScaledWidth(canvas)));
		matrix.postScale(resizeScale, resizeScale);
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		// Horizontal middle of the ring band right of the centre.
		float coordX = superRadius + innerRadius +(0.5f)*(outterRadius-innerRadius) - 0.5f * bmp.getWidth();
		float coordY = superRadius -  0.5f * bmp.getHeight();
		canvas.drawBitmap(bmp,coordX, coordY,mPaint);
    }
    private void drawFancyBackgroundImage(Canvas canvas){
    	 
    	Bitmap bmp = BitmapFactory.decodeResource(res,fancyBackgroundImage);
		Matrix matrix = new Matrix();
		// Scaled to the full view width and drawn from the top left corner.
		float resizeScale = (2f*superRadius / bmp.getScaledWidth(canvas));
		matrix.postScale(resizeScale, resizeScale);
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		float coordX = 0f;
		float coordY = 0f;
		canvas.drawBitmap(bmp,coordX, coordY,mPaint);
    }
   
    /**
     * Only resets the clock; elapsedTime, and with it the wedge, count from this moment.
     */
    public void startAnimation () {startTime = System.currentTimeMillis();}
    public void stopAnimation () {
    	// Duration 0 makes setAnimationParams keep this pose; after-restart display takes
    	// precedence over before-restart.
    	if (showPauseAfterRestart) {
    			setTimeSector (0); 
    			setTextLine2(String.format(
						"0:%02d",(duration-1)));
    			switchTopImage=0;
    			}
    	else if (showPauseBeforeRestart) {
			setTimeSector (359f); 
			setTextLine2("0:00");
			switchTopImage=1;
			}
    	setDuration(0);
    	invalidate();
    	}
    /**
     * setAtFinishingTime is called on each frame once the turn and both waits are over; hasReset
     * is not called in this class.
     */
    public interface AtFinishingTask{
  		  void setAtFinishingTime();
  		  boolean hasReset();
  	  }
   
}
