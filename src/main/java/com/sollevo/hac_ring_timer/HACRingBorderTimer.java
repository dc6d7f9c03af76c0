package com.sollevo.hac_ring_timer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class HACRingBorderTimer extends View
{
	private Paint mPaint = new Paint();

	protected Path pathSrc;
	/**
	 * Taken once at construction and used by every decodeResource call in the picture setters.
	 */
	Resources res = getResources();

	private static final int textColorGrey1 = 0xFF818181;
	private static final int textColorGrey2 = 0xFFB1B0B1;

	private static final int textColorBlue1 = 0xFF4EB7F3;
	private static final int textColorBlue2 = 0xFF006EC1;
	private Bitmap startBitmap;
	private Bitmap stopBitmap;
	private Bitmap topBitmap;
	private Bitmap tailBitmap;
	private Bitmap clockBitmap;
	private Matrix matrix = new Matrix();
	private long timeRemaining = 0;
	/**
	 * Reset by startAnimation; every elapsed-time figure is measured from here.
	 */
	private long startTime = System.currentTimeMillis();
	private String textLine1;
	private String textLine2;
	private String textLine3 = "00:00";
	private String textLine3Prefix;
	private float pctFontLine1;
	private float pctFontLine2;
	private float pctFontLine3;
	private float timeSector;
	private float pctLine1FromTop;
	private float pctLine2FromTop;
	private float pctLine3FromTop;
	private float offsetClockBitmap;
	private float offsetTimer;
	private float offsetLeftThirdText;
	private float sectorRadius;
	/**
	 * Ratio of view width to start bitmap width, recomputed on each onDraw; tail, top and text
	 * drawing are skipped while it is 0.
	 */
	private float mScale = 0;

	private int fancyTopImage;
	/**
	 * 1 enables the tail and top images; set only by onDrawTimeSector and stopAnimation.
	 */
	private int switchTopImage;
	private int startPicture;
	private int stopPicture;
	private int tailPicture;
	private int clockPicture;

	private boolean showPauseBeforeRestart;
	private boolean showPauseAfterRestart;

	private int pauseBeforeRestart;
	private int pauseAfterRestart;

	private float originalSize;
	private long duration;
	private long elapsedTime;
	private AtFinishingTask atFinishingTask;

	public void setPauseBeforeRestart(int pauseBeforeRestart)
	{
		this.pauseBeforeRestart = pauseBeforeRestart;
	}

	public void setPauseAfterRestart(int pauseAfterRestart)
	{
		this.pauseAfterRestart = pauseAfterRestart;
	}

	public void setAtFinishingTask(AtFinishingTask atFinishingTask)
	{
		this.atFinishingTask = atFinishingTask;
	}

	public void setTimeRemaining(long timeRemaining)
	{
		this.timeRemaining = timeRemaining;

		if (timeRemaining > 0)
		{
			setTextLine3(timeRemaining);
		} else
		{
			setTextLine3(0);
		}
	}

	public void setShowPauseBeforeRestart(boolean showPauseBeforeRestart)
	{
		this.showPauseBeforeRestart = showPauseBeforeRestart;
	}

	public void setShowPauseAfterRestart(boolean showPauseAfterRestart)
	{
		this.showPauseAfterRestart = showPauseAfterRestart;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setOffsetClockBitmap(float offsetClockBitmap)
	{
		this.offsetClockBitmap = offsetClockBitmap;
	}

	public void setOffsetTimer(float offsetTimer)
	{
		this.offsetTimer = offsetTimer;
	}

	public void setOffsetLeftThirdText(float offsetLeftThirdText)
	{
		this.offsetLeftThirdText = offsetLeftThirdText;
	}

	public void setPctFontLine1(float pctFontLine1)
	{
		this.pctFontLine1 = pctFontLine1;
	}

	public void setPctFontLine2(float pctFontLine2)
	{
		this.pctFontLine2 = pctFontLine2;
	}

	public void setPctFontLine3(float pctFontLine3)
	{
		this.pctFontLine3 = pctFontLine3;
	}

	public void setPctLine1FromTop(float pctLine1FromTop)
	{
		this.pctLine1FromTop = pctLine1FromTop;
	}

	public void setPctLine2FromTop(float pctLine2FromTop)
	{
		this.pctLine2FromTop = pctLine2FromTop;
	}

	public void setPctLine3FromTop(float pctLine3FromTop)
	{
		this.pctLine3FromTop = pctLine3FromTop;
	}

	public void setTextLine1(String textLine1)
	{
		this.textLine1 = textLine1;

	}

	/**
	 * Only whole seconds are shown and truncated, so 999 ms reads "00:00", 45000 reads "00:45" and
	 * 90000 reads "01:30".
	 */
	public void setTextLine3(long miliseconds)
	{
		long seconds = miliseconds / 1000;
		textLine3 = String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	public void setTextLine2(String textLine2)
	{
		this.textLine2 = textLine2;
	}

	public void setTextLine3Prefix(String textLine3Prefix)
	{
		this.textLine3Prefix = textLine3Prefix;
	}

	public void setFancyTopImage(int fancyTopImage)
	{
		this.fancyTopImage = fancyTopImage;
		// Each picture setter decodes at once, and its id doubles as a switch in startDrawing,
		// where 0 means not set.
		topBitmap = BitmapFactory.decodeResource(res, fancyTopImage);
	}

	public void setStartPicture(int startPicture)
	{
		this.startPicture = startPicture;
		startBitmap = BitmapFactory.decodeResource(res, startPicture);
		// onDraw reads startBitmap with no check, so setStartPicture has to run before the view is
		// first drawn.
		originalSize = startBitmap.getWidth();

	}

	public void setStopPicture(int stopPicture)
	{
		this.stopPicture = stopPicture;
		stopBitmap = BitmapFactory.decodeResource(res, stopPicture);
	}

	public void setTailPicture(int tailPicture)
	{
		this.tailPicture = tailPicture;
		tailBitmap = BitmapFactory.decodeResource(res, tailPicture);
	}

	public void setClockPicture(int clockPicture)
	{
		this.clockPicture = clockPicture;
		clockBitmap = BitmapFactory.decodeResource(res, clockPicture);
	}

	public void setTimeSector(float timeSector)
	{
		this.timeSector = timeSector;
	}

	public HACRingBorderTimer(Context context)
	{
		super(context);
	}

	public HACRingBorderTimer(Context context, AttributeSet attrs)
	{
		super(context, attrs);

	}

	public HACRingBorderTimer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

	}

	/**
	 * Width is always the offered width. Height defaults to that width unless the parent fixes or
	 * caps it, so width 600 with height AT_MOST 400 measures 600x400. The sector radius and all
	 * bitmaps still use the width for both sides.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Get constraints-
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

		// Set the width and height-
		int width = widthSize; // The width offered
		int height = width; // width = height

		if (widthMode == View.MeasureSpec.EXACTLY)
		{
			// Must be this size
			width = widthSize;
		} else if (widthMode == View.MeasureSpec.AT_MOST)
		{
			// Can't be bigger than ...
			width = Math.min(width, widthSize);
		}
		// else Be whatever is offered

		if (heightMode == View.MeasureSpec.EXACTLY)
		{
			// Must be this size
			height = heightSize;
		} else if (heightMode == View.MeasureSpec.AT_MOST)
		{
			// Can't be bigger than ...
			height = Math.min(height, heightSize);
		}
		// else Be whatever you want

		sectorRadius = 0.5f * width;
		// Set canvas width and height
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Clear the canvas.
		canvas.drawColor(Color.TRANSPARENT);

		// Set the paint object.

		mPaint.setColor(Color.WHITE);
		mPaint.setFilterBitmap(true);

		// Scales the start image so its width spans the view; for example, a 600 px view and a 300
		// px image give 2.0. The same matrix scales every other bitmap copy.
		mScale = (2.0f * sectorRadius) / startBitmap.getScaledWidth(canvas);
		matrix.setScale(mScale, mScale);

		// Also recomputed in setAnimationParams; this value stands when duration is 0 and that
		// method returns early.
		elapsedTime = System.currentTimeMillis() - startTime;

		// After drawing, invalidate requests the next frame, so the countdown advances without any
		// timer.
		startDrawing(canvas);

		// This ensures that there is continual updates to animation.
		invalidate();
		super.onDraw(canvas);
	}

	private void startDrawing(Canvas canvas)
	{

		// Fills the whole square with white before the layer is opened.
		canvas.drawRect(0, 0, getWidth(), getWidth(), mPaint);

		// All later drawing goes into this offscreen layer, which restoreToCount(sc) composites
		// back onto the canvas.
		int sc = canvas.saveLayer(0, 0, getWidth(), getWidth(), null, Canvas.MATRIX_SAVE_FLAG
				| Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
				| Canvas.CLIP_TO_LAYER_SAVE_FLAG);

		// Must run before any drawing, because it sets timeSector, textLine3 and switchTopImage
		// for this frame.
		setAnimationParams(canvas);

		// The ring is drawn only when both a start id and a stop id are set.
		if (startPicture != 0 && stopPicture != 0)
		{
			// start and stop picture (circle)
			Bitmap bmp = drawFinalPicture();
			canvas.drawBitmap(bmp, 0, 0, mPaint);

		}

		// Null texts become empty so that getTextBounds and drawText get a string; textLine3Prefix
		// gets no such default, so it must be set before drawing.
		if (textLine1 == null)
		{
			textLine1 = "";
		}

		if (textLine2 == null)
		{
			textLine2 = "";
		}

		// The tail and top images appear only once the sector is wider than 10 degrees and both
		// ids are set.
		if (switchTopImage == 1 && tailPicture != 0 && fancyTopImage != 0 && mScale != 0)
		{
			// tail picture
			drawTailPicture(canvas);

			// fancy top picture
			drawFancyTopPicture(canvas);
		}

		if (mScale != 0)
		{
			// timer and content
			drawCounterContent(canvas);
		}

		canvas.save();
		// Pops both the extra save and the layer, compositing the frame.
		canvas.restoreToCount(sc);
	}

	private void setAnimationParams(Canvas canvas)
	{
		// Stopped or not yet given a duration: the sector and line 3 stay as they are and nothing
		// finishes.
		if (duration == 0)
		{
			return;
		}
		// Fraction already used up before this run; e.g. remaining 45000 of 60000 gives 0.25.
		float timeFraction = (float) (duration - timeRemaining) / duration;
		float degreePerMilisec = 360f / duration;

		elapsedTime = System.currentTimeMillis() - startTime;

		// With nothing remaining, the fraction is 1 and the finish threshold is 0, so the finish
		// branch is taken on the first frame.
		if (timeRemaining == 0)
		{
			// to make sure the border is only white because the sector is to
			// small to be calculated correctly
			elapsedTime = 500;
		}

		if ((degreePerMilisec * elapsedTime) >= (360 * (1 - timeFraction)))
		{
			// onDraw keeps invalidating, so this callback fires on every frame until the duration
			// is cleared, for example by stopAnimation; setAtFinishingTask must be called before a
			// run ends.
			atFinishingTask.setAtFinishingTime();
		} else if ((degreePerMilisec * elapsedTime) >= (360 * (1 - timeFraction)))
		{
			onDrawTimeSector();
			setTextLine3(duration);
		} else if ((degreePerMilisec * elapsedTime) >= (360 * (1 - timeFraction)))
		{
			onDrawTimeSector();
			setTextLine3(0);
		} else
		{
			// Sector angle is the share used before this run plus the share used since
			// startAnimation.
			float degrees = (360 * timeFraction) + (degreePerMilisec * elapsedTime);
			setTimeSector(degrees);
			if (showPauseBeforeRestart && (elapsedTime + pauseBeforeRestart > timeRemaining))
			{
				onDrawTimeSector();
			}

			if (showPauseAfterRestart)
			{
				// Milliseconds used before this run; the condition holds while that plus the
				// elapsed time is still inside pauseAfterRestart.
				long timeConsume = duration - timeRemaining;
				if (timeConsume < pauseAfterRestart && (timeConsume  + elapsedTime < pauseAfterRestart))
				{
					onDrawTimeSector();
				}
			}

			if (timeRemaining > 0)
			{
				// Counts down from the remaining time at start; the seconds are truncated by
				// setTextLine3.
				setTextLine3(timeRemaining - elapsedTime);
				onDrawTimeSector();
			} else
			{
				setTextLine3(0);
				onDrawTimeSector();
			}

		}

	}

	/**
	 * The stop image is drawn first. The start image with its cut-out is then drawn with SRC_ATOP,
	 * so it shows only where the stop image is opaque, and the stop image shows through the cut
	 * sector.
	 */
	private Bitmap drawFinalPicture()
	{
		Bitmap bmp = Bitmap.createBitmap(getWidth(), getWidth(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmp);
		Bitmap bmDst = drawCustomTimerSector();
		Bitmap bmSrc = drawStopPicture(canvas);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawBitmap(bmSrc, 0, 0, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

		canvas.drawBitmap(bmDst, 0, 0, paint);

		paint.setXfermode(null);

		return bmp;
	}

	/**
	 * DST_OUT clears the start image wherever the white sector is opaque, leaving a hole shaped
	 * like the used time.
	 */
	private Bitmap drawCustomTimerSector()
	{
		Bitmap bmp = Bitmap.createBitmap(getWidth(), getWidth(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmp);
		Bitmap bmDst = drawTimerSector(canvas);
		Bitmap bmSrc = drawStartPicture(canvas);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawBitmap(bmSrc, 0, 0, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		canvas.drawBitmap(bmDst, 0, 0, paint);

		paint.setXfermode(null);
		return bmp;
	}

	/**
	 * The path runs from the centre up to twelve o'clock, then sweeps timeSector degrees clockwise
	 * along the circle and closes back to the centre; 90 gives the quarter from twelve to three.
	 * Each frame replaces pathSrc.
	 */
	private Bitmap drawTimerSector(Canvas canvas)
	{
		Bitmap bmSrc = Bitmap.createBitmap(getWidth(), getWidth(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmSrc);

		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.WHITE);

		pathSrc = new Path();

		pathSrc.moveTo(sectorRadius, sectorRadius);
		pathSrc.lineTo(sectorRadius, 0);
		RectF rectF = new RectF(0, 0, 2 * sectorRadius, 2 * sectorRadius);
		pathSrc.arcTo(rectF, -90, timeSector);
		pathSrc.close();

		c.drawPath(pathSrc, p);

		return bmSrc;
	}

	/**
	 * Font sizes are a percentage of the radius, and baselines are a percentage of the full width.
	 * With radius 300, pctFontLine1 20 gives 60 px text, and pctLine1FromTop 40 puts the baseline
	 * at 240 of 600.
	 */
	private void drawCounterContent(Canvas canvas)
	{
		// line 1
		mPaint.setColor(textColorGrey1);
		mPaint.setFakeBoldText(true); // Text is bold.
		Rect bounds = new Rect();
		Rect bounds2 = new Rect();
		mPaint.setTextSize((sectorRadius * pctFontLine1) / 100);
		mPaint.getTextBounds(textLine1, 0, textLine1.length(), bounds);
		// x,y: representative point for default left-aligned text.
		canvas.drawText(textLine1, sectorRadius - bounds.exactCenterX(), (sectorRadius * pctLine1FromTop) / 50,
				mPaint);
		// line 2
		mPaint.setColor(textColorBlue1);
		mPaint.setTextSize((sectorRadius * pctFontLine2) / 100);
		mPaint.getTextBounds("999666", 0, Math.min(textLine2.length(), "999666".length()), bounds2);
		canvas.drawText(textLine2, sectorRadius - bounds2.exactCenterX(), (sectorRadius * pctLine2FromTop) / 50,
				mPaint);

		// line
		mPaint.setColor(textColorGrey2);
		mPaint.setStrokeWidth(2);
		canvas.drawLine(sectorRadius - bounds2.exactCenterX(), (-2f * bounds2.exactCenterY() / 3)
				+ (sectorRadius * pctLine2FromTop) / 50, sectorRadius + bounds2.exactCenterX(),
				(-2f * bounds2.exactCenterY() / 3) + (sectorRadius * pctLine2FromTop) / 50, mPaint);
		// line 3
		mPaint.setColor(textColorGrey2);
		mPaint.setTextSize((sectorRadius * pctFontLine3) / 100);
		mPaint.getTextBounds(textLine3Prefix, 0, textLine3Prefix.length(), bounds);
		// Default shift of the prefix is two thirds of its width in whole pixels, so 100 px gives
		// 66. A nonzero offsetLeftThirdText replaces it as a multiple of the prefix width.
		float offsetLeftThirdTextReal = (2 * bounds.width()) / 3;
		if (offsetLeftThirdText != 0)
		{
			offsetLeftThirdTextReal = offsetLeftThirdText * bounds.width();
		}
		canvas.drawText(textLine3Prefix, sectorRadius - offsetLeftThirdTextReal,
				(sectorRadius * pctLine3FromTop) / 50, mPaint);
		// line 3 - timer
		mPaint.setColor(textColorBlue2);
		mPaint.getTextBounds("00:00", 0, Math.min(textLine3.length(), "00:00".length()), bounds2);
		// bounds still holds the prefix's bounds, so the timer is pushed right by three quarters
		// of the prefix width (100 px gives 75) unless offsetTimer sets a multiple.
		float offsetTimerReal = (3 * bounds.width()) / 4;
		if (offsetTimer != 0)
		{
			offsetTimerReal = offsetTimer * bounds.width();
		}
		canvas.drawText(textLine3, sectorRadius - bounds2.exactCenterX() + offsetTimerReal,
				(sectorRadius * pctLine3FromTop) / 50, mPaint);

		mPaint.setStrokeWidth(0);

		// clock bitmap -- vertical middle of line 3, right start of line 3 text
		float offsetClockBitmapReal = 1.2f * clockBitmap.getWidth();
		// The default gap is 1.2 times the unscaled icon width, while the icon itself is drawn
		// scaled. clockPicture must be set, because this runs whenever mScale is nonzero.
		if (offsetClockBitmap != 0)
		{
			offsetClockBitmapReal = offsetClockBitmap * clockBitmap.getWidth();
		}
		Bitmap clockBitmap1 = Bitmap.createBitmap(clockBitmap, 0, 0, clockBitmap.getWidth(), clockBitmap.getHeight(),
				matrix, true);

		canvas.drawBitmap(clockBitmap1, sectorRadius - bounds2.width() - offsetClockBitmapReal, (sectorRadius
				* pctLine3FromTop)
				/ 50 - 0.8f * clockBitmap1.getHeight(), mPaint);
	}

	private Bitmap drawStartPicture(Canvas canvas)
	{
		return Bitmap.createBitmap(startBitmap, 0, 0, startBitmap.getWidth(), startBitmap.getHeight(),
				matrix, true);
	}

	private Bitmap drawStopPicture(Canvas canvas)
	{
		return Bitmap.createBitmap(stopBitmap, 0, 0, stopBitmap.getWidth(), stopBitmap.getHeight(),
				matrix, true);
	}

	private void drawTailPicture(Canvas canvas)
	{
		Bitmap tailBitmap1 = Bitmap.createBitmap(tailBitmap, 0, 0, tailBitmap.getWidth(), tailBitmap.getHeight(),
				matrix, true);

		Matrix rot = new Matrix();
		rot.postTranslate(sectorRadius, 0);
		// The tail's left edge is moved to the top centre, then rotated about the centre by the
		// sector angle, so it rides the sector's leading edge.
		rot.postRotate(timeSector, sectorRadius, sectorRadius);

		canvas.drawBitmap(tailBitmap1, rot, mPaint);
	}

	private void drawFancyTopPicture(Canvas canvas)
	{
		Bitmap topBitmap1 = Bitmap.createBitmap(topBitmap, 0, 0, topBitmap.getWidth(), topBitmap.getHeight(), matrix,
				true);
		// Centres the scaled top image horizontally against the top edge.
		float coordX = sectorRadius - 0.5f * topBitmap1.getWidth();
		canvas.drawBitmap(topBitmap1, coordX, 0, mPaint);
	}

	private void onDrawTimeSector()
	{
		// Below about 10 degrees the sector is too narrow for the tail and top images, so they are
		// turned off.
		if (timeSector <= 10)
		{
			switchTopImage = 0;
		} else
		{
			switchTopImage = 1;
		}
	}

	/**
	 * Only restarts the clock; duration and remaining time must already be set for
	 * setAnimationParams to animate.
	 */
	public void startAnimation()
	{
		startTime = System.currentTimeMillis();
	}

	/**
	 * The pause-after mode shows an empty ring with the full duration. The pause-before mode shows
	 * a nearly full ring at "00:00". Clearing duration makes setAnimationParams return early, so
	 * that state stays on screen.
	 */
	public void stopAnimation()
	{
		if (showPauseAfterRestart)
		{
			setTimeSector(0);
			setTextLine3(duration);
			switchTopImage = 0;
		} else if (showPauseBeforeRestart)
		{
			setTimeSector(359.9f);
			setTextLine3(0);
			switchTopImage = 1;
		}
		setDuration(0);
		invalidate();

	}

	/**
	 * setAtFinishingTime is called from inside the draw pass, once on every frame while the finish
	 * condition holds.
	 */
	public interface AtFinishingTask
	{
		public void setAtFinishingTime();

		public boolean hasReset();
	}

}
