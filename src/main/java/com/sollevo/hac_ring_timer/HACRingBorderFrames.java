/*
 * Draws a circular countdown as an Android view that redraws itself every frame. Setters supply
 * image resource ids, which are decoded at once, plus duration, remaining time and pause settings,
 * and startAnimation marks when the clock starts. On each frame setAnimationParams turns elapsed
 * time into timeSector, the clockwise angle from twelve o'clock, and calls the finishing callback
 * once the remaining time has run out. startDrawing then puts a stop picture under a start picture
 * with that sector cut out. It adds a tail image rotated to the sector edge and a top image once
 * the sector passes 10 degrees, plus a centred message chosen by which third of the circle is
 * swept.
 */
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
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class HACRingBorderFrames extends View {

    private Bitmap topBitmap;

    private Bitmap startBitmap;

    private Bitmap stopBitmap;

    private Bitmap tailBitmap;

    private Bitmap clockBitmap;

    private Bitmap msgBitmap1;

    private Bitmap msgBitmap2;

    private Bitmap msgBitmap3;

    private Matrix matrix = new Matrix();

    /**
     * Milliseconds left when the current run started; combined with elapsedTime to place the
     * sector and to detect the end.
     */
    private long timeRemaining = 0;

    private long elapsedTime;

    /**
     * Wall-clock start of the current run; set at construction and reset by startAnimation.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Swept angle in degrees, clockwise from twelve o'clock; drives the mask, the tail rotation
     * and the message choice.
     */
    private float timeSector;

    /**
     * Half the measured width, set in onMeasure; used both as the centre coordinate and as the
     * circle's radius.
     */
    private float sectorRadius;

    /**
     * Factor that scales the start picture to the view width, recomputed in onDraw and applied
     * through matrix to the start, stop, tail and top images.
     */
    private float mScale = 0;

    /**
     * The picture resource ids double as switches: startDrawing skips each layer whose ids are
     * still 0.
     */
    private int fancyTopImage;

    /**
     * Set to 1 by onDrawTimeSector once timeSector exceeds 10 degrees, else 0; tail and top images
     * are drawn only when it is 1.
     */
    private int switchTopImage;

    private int startPicture;

    private int stopPicture;

    private int tailPicture;

    private int clockPicture;

    private int msgPicture1;

    private int msgPicture2;

    private int msgPicture3;

    private boolean showPauseBeforeRestart;

    private boolean showPauseAfterRestart;

    private int pauseBeforeRestart;

    private int pauseAfterRestart;

    private Paint mPaint = new Paint();

    private long duration;

    private AtFinishingTask atFinishingTask;

    /**
     * Rebuilt on every call to drawTimerSector.
     */
    protected Path pathSrc;

    /**
     * Taken at construction so the picture setters can decode resources without a context
     * argument.
     */
    Resources res = this.getResources();

    public void setPauseBeforeRestart(int pauseBeforeRestart) {
        this.pauseBeforeRestart = pauseBeforeRestart;
    }

    public void setPauseAfterRestart(int pauseAfterRestart) {
        this.pauseAfterRestart = pauseAfterRestart;
    }

    public void setAtFinishingTask(AtFinishingTask atFinishingTask) {
        this.atFinishingTask = atFinishingTask;
    }

    /**
     * Milliseconds, the same unit as setDuration and the clock differences it is compared with.
     */
    public void setTimeRemaining(long timeRemaining) {
        this.timeRemaining = timeRemaining;
    }

    public void setShowPauseBeforeRestart(boolean showPauseBeforeRestart) {
        this.showPauseBeforeRestart = showPauseBeforeRestart;
    }

    public void setShowPauseAfterRestart(boolean showPauseAfterRestart) {
        this.showPauseAfterRestart = showPauseAfterRestart;
    }

    /**
     * A value of 0 freezes the sector, since setAnimationParams then returns at once.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * The bitmap is decoded here rather than per frame, so each decode happens once per call.
     */
    public void setFancyTopImage(int fancyTopImage) {
        this.fancyTopImage = fancyTopImage;
        topBitmap = BitmapFactory.decodeResource(res, fancyTopImage);
    }

    public void setStartPicture(int startPicture) {
        this.startPicture = startPicture;
        startBitmap = BitmapFactory.decodeResource(res, startPicture);
    }

    public void setStopPicture(int stopPicture) {
        this.stopPicture = stopPicture;
        stopBitmap = BitmapFactory.decodeResource(res, stopPicture);
    }

    public void setTailPicture(int tailPicture) {
        this.tailPicture = tailPicture;
        tailBitmap = BitmapFactory.decodeResource(res, tailPicture);
    }

    public void setClockPicture(int clockPicture) {
        this.clockPicture = clockPicture;
        clockBitmap = BitmapFactory.decodeResource(res, clockPicture);
    }

    public void setMsgPicture1(int msgPicture1) {
        this.msgPicture1 = msgPicture1;
        msgBitmap1 = BitmapFactory.decodeResource(res, msgPicture1);
    }

    public void setMsgPicture2(int msgPicture2) {
        this.msgPicture2 = msgPicture2;
        msgBitmap2 = BitmapFactory.decodeResource(res, msgPicture2);
    }

    public void setMsgPicture3(int msgPicture3) {
        this.msgPicture3 = msgPicture3;
        msgBitmap3 = BitmapFactory.decodeResource(res, msgPicture3);
    }

    public void setTimeSector(float timeSector) {
        this.timeSector = timeSector;
    }

    public HACRingBorderFrames(Context context) {
        super(context);
    }

    public HACRingBorderFrames(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HACRingBorderFrames(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // The view takes the width it is offered. Height follows it, so the view is square unless
        // the parent fixes the height.
        int desiredWidth = widthSize;
        int desiredHeight = desiredWidth;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        // Derived from the width only, so the circle is sized by width even when the parent fixes
        // a different height; width 600 gives radius 300.
        sectorRadius = width * 0.5f;

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    protected void onDraw(Canvas canvas) {

        // Recreated every frame with anti-aliasing on and bitmap filtering off; shared by the
        // drawing helpers.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setFilterBitmap(false);
        mPaint.setAntiAlias(true);

        // startBitmap must already be set, because its width at the canvas density fixes the scale
        // for every image; a 400 px picture in a 600 px view gives mScale 1.5.
        mScale = 2 * sectorRadius / startBitmap.getScaledWidth(canvas);
        matrix.setScale(mScale, mScale);
        elapsedTime = System.currentTimeMillis() - startTime;

        startDrawing(canvas);

        // Requests the next frame at once, so the view animates continuously and
        // setAnimationParams runs on every frame.
        invalidate();
        super.onDraw(canvas);

    }

    private void startDrawing(Canvas canvas) {

        // Square offscreen layer, width by width, matching the circle; restoreToCount later
        // composites it back and also pops the extra save.
        int sc = canvas.saveLayer(0, 0, getWidth(), getWidth(), null, Canvas.ALL_SAVE_FLAG);

        setAnimationParams();

        if ((startPicture != 0) & (stopPicture != 0)) {
            drawFinalPicture(canvas);
        }

        // Tail first, so the top image is painted over the tail where they overlap.
        if ((switchTopImage == 1) & (tailPicture != 0) & (fancyTopImage != 0)) {
            drawTailPicture(canvas);
            drawFancyTopPicture(canvas);
        }

        if ((msgPicture1 != 0) & (msgPicture2 != 0) & (msgPicture3 != 0)) {
            drawContent(canvas);
        }

        canvas.save();
        canvas.restoreToCount(sc);
    }

    private void setAnimationParams() {

        // Stopped or not yet given a duration: the sector stays as it is and nothing finishes.
        if (duration == 0) {
            return;
        }
        // Fraction of the duration used before this run; duration 60000 and timeRemaining 30000
        // give 0.5 and 0.006 degrees per ms.
        float timeFraction = (duration - timeRemaining) / (1.0f * duration);
        float degreePerMilisec = 360.0f / duration;
        elapsedTime = System.currentTimeMillis() - startTime;

        // With no remaining time, elapsed time is pinned at 500 ms instead of the clock.
        if (timeRemaining == 0) {
            elapsedTime = 500;
        }

        // Reduces to elapsedTime >= timeRemaining. With the numbers above and 15000 ms elapsed,
        // 0.006 times 15000 is 90, below 180, so the run continues; with timeRemaining 0 the right
        // side is 0 and the callback fires on every frame.
        if (degreePerMilisec * elapsedTime >= 360 * (1 - timeFraction)) {
            // Called again on each redraw while this holds, because onDraw keeps invalidating
            // until the duration is set to 0.
            atFinishingTask.setAtFinishingTime();
        } else {
            if (degreePerMilisec * elapsedTime >= 360 * (1 - timeFraction)) {
                onDrawTimeSector();
            } else {
                if (degreePerMilisec * elapsedTime >= 360 * (1 - timeFraction)) {
                    onDrawTimeSector();
                } else {
                    // Sector covers the time used before the run plus the time elapsed in it;
                    // continuing the example, 180 + 90 gives 270 degrees.
                    float degrees = (360 * timeFraction) + (degreePerMilisec * elapsedTime);
                    setTimeSector(degrees);
                    if (showPauseBeforeRestart) {
                        if (elapsedTime + pauseBeforeRestart > timeRemaining) {
                            onDrawTimeSector();
                        }
                    }
                    if (showPauseAfterRestart) {
                        // Milliseconds already used before this run started.
                        long timeConsume = duration - timeRemaining;
                        if (timeConsume < pauseAfterRestart) {
                            if (timeConsume + elapsedTime < pauseAfterRestart) {
                                onDrawTimeSector();
                            }
                        }
                    }
                    if (timeRemaining > 0) {
                        onDrawTimeSector();
                    } else {
                        onDrawTimeSector();
                    }
                }
            }
        }
    }

    private void drawFinalPicture(Canvas canvas) {
        // Stop picture goes down first and the masked start picture on top, so the stop picture
        // shows only through the swept sector.
        Bitmap bmDst = drawCustomTimerSector();
        Bitmap bmSrc = drawStopPicture(canvas);
        canvas.drawBitmap(bmSrc, 0, 0, mPaint);
        canvas.drawBitmap(bmDst, 0, 0, mPaint);
    }

    private Bitmap drawCustomTimerSector() {
        // Mask and pictures are all width by width, so they line up at 0,0.
        Bitmap bmp = Bitmap.createBitmap(getWidth(), getWidth(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Bitmap bmDst = drawTimerSector(canvas);
        Bitmap bmSrc = drawStartPicture(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(bmSrc, 0, 0, paint);
        // DST_OUT erases the start picture wherever the white sector is opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(bmDst, 0, 0, paint);
        paint.setXfermode(null);
        return bmp;
    }

    private Bitmap drawTimerSector(Canvas canvas) {
        Bitmap bmSrc = Bitmap.createBitmap(getWidth(), getWidth(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmSrc);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        pathSrc = new Path();
        // Path runs from the centre up to twelve o'clock, clockwise along the arc by timeSector
        // and back to the centre, forming a pie slice; a sweep of 0 encloses no area.
        pathSrc.moveTo(sectorRadius, sectorRadius);
        pathSrc.lineTo(sectorRadius, 0);
        RectF rectF = new RectF(0, 0, 2 * sectorRadius, 2 * sectorRadius);
        pathSrc.arcTo(rectF, -90, timeSector);
        pathSrc.close();
        c.drawPath(pathSrc, p);
        return bmSrc;
    }

    private void drawContent(Canvas canvas) {

        Bitmap bmp;
        Matrix matrix = new Matrix();
        // Scales the message so that its width is the diameter divided by 1.3; a 1300 px wide view
        // gives a 1000 px message.
        float scale = 2 * sectorRadius / (1.3f * msgBitmap1.getScaledWidth(canvas));
        matrix.setScale(scale, scale);

        // Thirds of the circle pick the message: below 120 degrees msg1, from 120 up to 240 msg2,
        // and from 240 on msg3.
        if (timeSector < 120) {
            bmp = Bitmap.createBitmap(msgBitmap1, 0, 0, msgBitmap1.getWidth(), msgBitmap1.getHeight(), matrix, true);
        } else if ((timeSector >= 120) & (timeSector < 240)) {
            bmp = Bitmap.createBitmap(msgBitmap2, 0, 0, msgBitmap2.getWidth(), msgBitmap2.getHeight(), matrix, true);
        } else {
            bmp = Bitmap.createBitmap(msgBitmap3, 0, 0, msgBitmap3.getWidth(), msgBitmap3.getHeight(), matrix, true);
        }
        mPaint.setXfermode(null);
        // Subtracting half the bitmap size centres it on the circle's centre.
        canvas.drawBitmap(bmp, sectorRadius - bmp.getWidth() / 2, sectorRadius - bmp.getHeight() / 2, mPaint);
    }

    private Bitmap drawStartPicture(Canvas canvas) {
        // Scaled by the shared matrix, so the result is as wide as the view.
        return Bitmap.createBitmap(startBitmap, 0, 0, startBitmap.getWidth(), startBitmap.getHeight(),
                matrix, true);
    }

    private Bitmap drawStopPicture(Canvas canvas) {
        // Uses the start picture's scale, so this matches the view width only when the stop
        // picture has the start picture's width.
        return Bitmap.createBitmap(stopBitmap, 0, 0, stopBitmap.getWidth(), stopBitmap.getHeight(),
                matrix, true);
    }

    private void drawTailPicture(Canvas canvas) {
        mPaint.setXfermode(null);
        Bitmap tailBitmap1 = Bitmap.createBitmap(tailBitmap, 0, 0, tailBitmap.getWidth(), tailBitmap.getHeight(),
                matrix, true);
        Matrix rot = new Matrix();
        // Puts the tail's top-left corner at twelve o'clock, then rotates it about the centre by
        // timeSector so it follows the sector's leading edge.
        rot.postTranslate(sectorRadius, 0);
        rot.postRotate(timeSector, sectorRadius, sectorRadius);
        canvas.drawBitmap(tailBitmap1, rot, mPaint);
    }

    private void drawFancyTopPicture(Canvas canvas) {
        mPaint.setXfermode(null);
        Bitmap topBitmap1 = Bitmap.createBitmap(topBitmap, 0, 0, topBitmap.getWidth(), topBitmap.getHeight(), matrix,
                true);
        // Centres the image horizontally along the top edge.
        float coordX = sectorRadius - 0.5f * topBitmap1.getWidth();
        canvas.drawBitmap(topBitmap1, coordX, 0, mPaint);
    }

    private void onDrawTimeSector() {
        // The 10-degree threshold keeps the tail and top images hidden while the sector is nearly
        // empty.
        if (timeSector <= 10) {
            switchTopImage = 0;
        } else {
            switchTopImage = 1;
        }
    }

    public void startAnimation() {
        // Only restarts the clock; duration and timeRemaining must be set separately for the
        // sector to move.
        startTime = System.currentTimeMillis();
    }

    /**
     * A duration of 0 makes setAnimationParams keep this pose. When both pause flags are set, the
     * after-restart pose (empty sector) wins.
     */
    public void stopAnimation() {
        setDuration(0);
        if (showPauseAfterRestart) {
            setTimeSector(0);
            switchTopImage = 0;
        } else if (showPauseBeforeRestart) {
            // Just under a full turn, so the sector almost fills the circle and the tail and top
            // images show.
            setTimeSector(359.9f);
            switchTopImage = 1;
        }
        invalidate();
    }

    /**
     * Receives the end of a run; setAnimationParams calls it, so an instance must be set before a
     * non-zero duration runs out.
     */
    public interface AtFinishingTask {
        void setAtFinishingTime();

        boolean hasReset();
    }
}
