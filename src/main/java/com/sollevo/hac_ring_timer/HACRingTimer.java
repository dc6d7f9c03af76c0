/*
 * Draws a circular countdown dial as a custom view and animates it. Every radius, font size and
 * offset is a percentage of superRadius, half the measured width, so callers set the percentages
 * and colors through the setters before the view draws. Each onDraw paints, in order, an optional
 * background bitmap, the ring, a sector swept clockwise from twelve o'clock by timeSector degrees,
 * the text lines, and up to four bitmaps placed in the ring band. startAnimation runs
 * StartClockTask. Its Timer ticks advance the sector and the seconds label on the UI thread
 * through onProgressUpdate, and the end of the count is reported to the TaskWatcher.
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
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class HACRingTimer extends View {

    /**
     * These callbacks are invoked from `doInBackground` or the Timer's thread, so implementations
     * must not touch views directly.
     */
    public interface TaskWatcher {
        void setAtFinishingTime();
        boolean hasReset();
    }

    /**
     * The running countdown. startAnimation replaces it and stopAnimation cancels it.
     */
    StartClockTask startClockTask;

    /**
     * Optional. When it is null, a task that starts with no time left cancels itself instead of
     * reporting the finish.
     */
    TaskWatcher taskWatcher;

    public void setTaskWatcher(TaskWatcher taskWatcher) {
        this.taskWatcher = taskWatcher;
    }

    /**
     * Created by each StartClockTask in doInBackground and shared with stopAnimation, which
     * cancels it. The task's own tick also cancels it once time is up.
     */
    private Timer mTimer;
    /**
     * Timer period and initial delay in milliseconds for scheduleAtFixedRate. The default period
     * of 1 makes milis count milliseconds, which the seconds label relies on when it divides by
     * 1000.
     */
    private int period = 1;
    private int delay = 1;
    /**
     * Degrees added per tick before scaling by multiplier. With multiplier 1 (time 60), 1000 ticks
     * add 6 degrees, so 60000 ticks sweep the full 360.
     */
    private final float sixPerSec = 0.006f;

    private Typeface mFancyTypeface;
    private Paint mPaint = new Paint();
    private Path mPath = new Path();

    /**
     * Set during construction, after the View superclass constructor has run, and used to decode
     * the bitmap resource ids.
     */
    Resources res = getResources();

    // Text Percentages
    private float pctFontLine1;
    /**
     * Font sizes here and below are percentages of superRadius. With superRadius 200, a value of
     * 20 gives 40-pixel text.
     */
    private float pctFontLine2;
    /**
     * Each line's shift above the center as a percentage of superRadius. A negative value moves
     * the line below the center.
     */
    private float pctLine1FromCenter;
    private float pctLine2FromCenter;
    private String textLine1;
    private String textLine2;
    private String timerText;
    private String secondLine;
    private float pctFontTimerText;
    private float pctFontSecondLine;
    private int textColor;
    /**
     * onDraw recomputes this on every draw as the gap between the view edge and the outer circle,
     * and also recomputes offsetBox, so values passed to setMargin or setOffsetBox are overwritten
     * before use.
     */
    private float margin = 0;
    private float offsetBox = 0;

    public void setPctFontLine1(float pctFontLine1) {
        this.pctFontLine1 = pctFontLine1;
    }

    public void setPctFontLine2(float pctFontLine2) {
        this.pctFontLine2 = pctFontLine2;
    }

    public void setLineColor1(int lineColor1) {
        this.lineColor1 = lineColor1;
    }

    public void setLineColor2(int lineColor2) {
        this.lineColor2 = lineColor2;
    }

    public void setPctLine1FromCenter(float pctLine1FromCenter) {
        this.pctLine1FromCenter = pctLine1FromCenter;
    }

    public void setPctLine2FromCenter(float pctLine2FromCenter) {
        this.pctLine2FromCenter = pctLine2FromCenter;
    }

    public void setTextLine1(String textLine1) {
        this.textLine1 = textLine1;
    }

    public void setTextLine2(String textLine2) {
        this.textLine2 = textLine2;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setPctFontSecondLine(float pctFontSecondLine) {
        this.pctFontSecondLine = pctFontSecondLine;
    }

    public void setPctFontTimerText(float pctFontTimerText) {
        this.pctFontTimerText = pctFontTimerText;
    }

    /**
     * These are drawable resource ids. onDraw skips any image whose id is left at 0.
     */
    public void setFancyTopImage(int fancyTopImage) {
        this.fancyTopImage = fancyTopImage;
    }

    public void setFancyBottomImage(int fancyBottomImage) {
        this.fancyBottomImage = fancyBottomImage;
    }

    public void setFancyLeftImage(int fancyLeftImage) {
        this.fancyLeftImage = fancyLeftImage;
    }

    public void setFancyRightImage(int fancyRightImage) {
        this.fancyRightImage = fancyRightImage;
    }

    public void setFancyBackgroundImage(int fancyBackgroundImage) {
        this.fancyBackgroundImage = fancyBackgroundImage;
    }

    private int lineColor1;
    private int lineColor2;

    // Attributes
    private float pctOutterRadius;

    public float getPctOutterRadius() {
        return pctOutterRadius;
    }

    /**
     * Percentage of superRadius. With a 400-pixel-wide view, 90 gives an outer radius of 180.
     */
    public void setPctOutterRadius(float pctOutterRadius) {
        this.pctOutterRadius = pctOutterRadius;
    }

    private float pctInnerRadius;

    public float getPctInnerRadius() {
        return pctInnerRadius;
    }

    public void setPctInnerRadius(float pctInnerRadius) {
        this.pctInnerRadius = pctInnerRadius;
    }

    private int canvasColor;
    private int ringColor;
    private float timeSector;
    private int sectorColor;
    private float pctFancyImageBox;
    /**
     * time is the full countdown in seconds and maps to the whole circle. startTime is the number
     * of seconds left when the animation starts.
     */
    private int time;
    private int startTime;

    public float getPctFancyImageBox() {
        return pctFancyImageBox;
    }

    public void setPctFancyImageBox(float pctFancyImageBox) {
        this.pctFancyImageBox = pctFancyImageBox;
    }

    public float getMargin() {
        return margin;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    public float getOffsetBox() {
        return offsetBox;
    }

    public void setOffsetBox(float offsetBox) {
        this.offsetBox = offsetBox;
    }

    public int getCanvasColor() {
        return canvasColor;
    }

    public void setCanvasColor(int canvasColor) {
        this.canvasColor = canvasColor;
    }

    public int getRingColor() {
        return ringColor;
    }

    public void setRingColor(int ringColor) {
        this.ringColor = ringColor;
    }

    public int getSectorColor() {
        return sectorColor;
    }

    public void setSectorColor(int sectorColor) {
        this.sectorColor = sectorColor;
    }

    /**
     * Besides storing the length, this labels the second line with one less than it. 60 gives
     * 0:59, and 0 or a negative value gives 0:00.
     */
    public void setTime(int inTime) {
        this.time = inTime;
        if (time>0) {
            this.textLine2 = String.format("0:%02d",time-1);
        } else {
            this.textLine2 = "0:00";
        }
    }

    public void setTimeSector(float timeSector) {
        this.timeSector = timeSector;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    /**
     * Unlike setTime(int), this overload sets the sector angle in degrees, so setTime(5f) and
     * setTime(5) do different things.
     */
    public void setTime(float time) {
        this.timeSector =time;
    }

    public float getTimeSector() {
        return timeSector;
    }

    public void setTimerText(String timerText) {
        this.timerText =timerText;
    }


    public void setSecondLine(String secondLine) {
        this.secondLine = secondLine;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    // Bitmaps
    private int fancyTopImage;
    private int fancyBottomImage;
    private int fancyLeftImage;
    private int fancyRightImage;
    private int fancyBackgroundImage;
    // Measures
    private float outterRadius;
    private float innerRadius;
    private float fancyImageBox;

    // Half of the measured width
    private float superRadius;

    public HACRingTimer(Context context) {
        super(context);
    }

    public HACRingTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HACRingTimer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The desired size is the offered width for both sides. The height therefore equals the width,
     * capped by an AT_MOST limit, unless the parent fixes it exactly. superRadius is taken from
     * the width alone, so the dial spans the full width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        int desiredWidth = widthSize;
        int desiredHeight = desiredWidth;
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

        //MUST CALL THIS
        superRadius = .5f * width;
        setMeasuredDimension(width, height);
    }

    /**
     * Pixel radii are derived from the percentages on every draw, so setter changes take effect at
     * the next invalidate. Later steps paint over earlier ones, which puts the ring bitmaps above
     * the sector and text.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        // Example: a width of 400 gives superRadius 200. pctOutterRadius 90 and pctInnerRadius 70
        // then give radii of 180 and 140, a ring band of 40 and a margin of 20.
        outterRadius = getPctOutterRadius() * superRadius / 100;
        innerRadius = getPctInnerRadius() * superRadius / 100;
        fancyImageBox = getPctFancyImageBox() * superRadius / 100;
        if (outterRadius - innerRadius > fancyImageBox) {
            offsetBox = (fancyImageBox - outterRadius -innerRadius)/2;
        } else {
            offsetBox=0;
        }
        // The margin is clamped at zero when the outer radius reaches past half the width.
        // turnArrow's outer bounding box assumes margin equals superRadius minus outterRadius in
        // order to stay centered.
        if (superRadius - outterRadius > 0) {
            margin = superRadius - outterRadius;
        } else {
            margin =  0;
        }
        if (fancyBackgroundImage!=0) {
            drawFancyBackgroundImage(canvas);
        }
        drawTimerSector(canvas);
        turnArrow(canvas, timeSector);
        // Nulls become empty strings because drawLines measures both lines with length().
        if (textLine1 == null) {
            textLine1 = "";
        }
        if (textLine2 == null) {
            textLine2 = "";
        }
        drawLines(canvas);

        // timerText and secondLine are optional. Each draw routine checks whether the other is set
        // to decide whether to stack the two.
        if(timerText != null){
            drawTimerText(canvas);
        }

        if(secondLine != null){
            drawSecondLine(canvas);
        }
        if (fancyTopImage!=0) {
            drawFancyImageTop(canvas);
        }
        if (fancyBottomImage!=0) {
            drawFancyImageBottom(canvas);
        }
        if (fancyLeftImage!=0) {
            drawFancyImageLeft(canvas);
        }
        if (fancyRightImage!=0) {
            drawFancyImageRight(canvas);
        }
        canvas.save();
        super.onDraw(canvas);
    }

    /**
     * Fills a disc of outterRadius in ringColor, then a disc of innerRadius in canvasColor,
     * leaving only the band between them in the ring color. The inner fill must match the
     * background for the hole to look empty.
     */
    private void drawTimerSector(Canvas canvas) {
        mPaint.setFilterBitmap(true);
        mPaint.setAntiAlias(true);

        // To show the outer circle
        mPaint.setColor(ringColor);
        mPaint.setStrokeWidth(2);
        setLayerType(View.LAYER_TYPE_SOFTWARE, mPaint);

        mPath.addCircle(superRadius, superRadius,outterRadius, Path.Direction.CW);
        mPath.close();
        canvas.drawPath(mPath,mPaint);

        // To show the inner circle which obstruct the outer circle leaving a ring
        mPath = new Path();
        mPath.addCircle(superRadius, superRadius,innerRadius, Path.Direction.CW);
        mPath.close();
        mPaint.setColor(canvasColor);
        canvas.drawPath(mPath,mPaint);
    }

    // Depending of the time the arrow turn over the circle
    private void turnArrow(Canvas canvas, float timeSector) {
        // Builds a pie wedge from the center up to twelve o'clock on the outer circle, along the
        // arc, and back to the center, painted in sectorColor. Example: timeSector 90 fills the
        // upper-right quarter.
        mPath = new Path();
        mPath.moveTo(superRadius, superRadius); // Center

        mPath.lineTo(superRadius,margin);
        RectF rectF = new RectF(margin,margin,outterRadius*2+margin,outterRadius*2+margin);

        // In Android's angles, -90 is twelve o'clock and a positive sweep runs clockwise.
        mPath.arcTo(rectF, -90, timeSector);
        mPath.close();
        mPaint.setColor(sectorColor);
        canvas.drawPath(mPath,mPaint);
        // A second wedge with the same sweep on the inner circle is painted in canvasColor, so
        // only the ring part of the sector stays colored.
        mPath=new Path();
        mPath.moveTo(superRadius, superRadius); // Center

        mPath.lineTo(superRadius,superRadius-innerRadius);
        rectF = new RectF(superRadius-innerRadius,superRadius-innerRadius,superRadius+innerRadius,superRadius+innerRadius);

        mPath.arcTo(rectF, -90, timeSector);
        mPath.close();
        mPaint.setColor(canvasColor);
        canvas.drawPath(mPath,mPaint);
    }

    /**
     * Centers each line horizontally on its text bounds and vertically on the dial center, then
     * raises it by its FromCenter percentage of superRadius.
     */
    private void drawLines(Canvas canvas) {
        mPaint.setColor(lineColor1);
        // Fake bold stays set on the shared paint, so the timer text drawn afterwards is bold too.
        mPaint.setFakeBoldText(true);

        Rect bounds = new Rect();
        Rect bounds2 = new Rect();

        mPaint.setTextSize(pctFontLine1 * superRadius / 100);
        mPaint.getTextBounds(textLine1,0,textLine1.length(),bounds);
        canvas.drawText(textLine1,superRadius-bounds.exactCenterX(),superRadius-bounds.exactCenterY()-pctLine1FromCenter*superRadius/100,mPaint);
        mPaint.setColor(lineColor2);
        mPaint.setTextSize(pctFontLine2 * superRadius / 100);
        // The second line is centered on the bounds of 9:99 rather than on its own text, so its
        // position stays fixed while the countdown digits change.
        mPaint.getTextBounds("9:99",0,"9:99".length(),bounds2);
        canvas.drawText(textLine2,superRadius-bounds2.exactCenterX(),superRadius-bounds2.exactCenterY()-pctLine2FromCenter*superRadius/100,mPaint);
    }

    /**
     * Centers on the bounds of 9:99 at the timer font so the text doesn't shift as the digits
     * change. Text bounds lie above the baseline, so exactCenterY is negative and subtracting it
     * moves the baseline down. Alone, the text is vertically centered. With a second line, it
     * drops further by half that line's height plus a quarter of its own height.
     */
    private void drawTimerText(Canvas canvas) {

        mPaint.setColor(textColor);
        mPaint.setTextSize(pctFontTimerText * superRadius/100);
        Rect bounds = new Rect();
        Rect bounds2 = new Rect();
        mPaint.getTextBounds("9:99",0,"9:99".length(),bounds);
        if(secondLine != null){
            mPaint.setTextSize(pctFontSecondLine * superRadius/100);
            mPaint.getTextBounds(secondLine, 0, secondLine.length(), bounds2);
            mPaint.setTextSize(pctFontTimerText * superRadius/100);
            canvas.drawText(timerText,superRadius  - bounds.exactCenterX()
                    ,superRadius - bounds2.exactCenterY() - 1.5f * bounds.exactCenterY(),mPaint);
        }else{
            canvas.drawText(timerText,superRadius  - bounds.exactCenterX()
                    ,superRadius - bounds.exactCenterY(),mPaint);
        }
    }

    /**
     * Centered horizontally on its own bounds. When timer text is present, its baseline goes where
     * the timer text's baseline would be if drawn alone, measured from 9:99 at the timer font.
     * Otherwise the line is centered on its own height.
     */
    private void drawSecondLine(Canvas canvas) {

        mPaint.setColor(textColor);
        mPaint.setFakeBoldText(true);
        mPaint.setTextSize(pctFontSecondLine * superRadius/100);
        Rect bounds = new Rect();
        Rect bounds2 = new Rect();
        mPaint.getTextBounds(secondLine ,0,secondLine.length(),bounds);

        if(timerText != null){
            mPaint.setTextSize(pctFontTimerText * superRadius/100);
            mPaint.getTextBounds("9:99",0,"9:99".length(),bounds2);
            mPaint.setTextSize(pctFontSecondLine * superRadius/100);
            canvas.drawText(secondLine,superRadius  - bounds.exactCenterX()
                    ,superRadius - bounds2.exactCenterY(),mPaint);
        }else {
            canvas.drawText(secondLine, superRadius - bounds.exactCenterX()
                    , superRadius - bounds.exactCenterY(), mPaint);
        }
    }

    /**
     * Decodes and rescales the bitmap on each draw so its width becomes pctFancyImageBox percent
     * of superRadius. It is then centered horizontally and in the middle of the top of the ring
     * band. Example: superRadius 200 and a box of 20 give a 40-pixel image; with margin 20 and a
     * band of 40, its center sits at y 40.
     */
    private void drawFancyImageTop(Canvas canvas) {
        Bitmap bmp = BitmapFactory.decodeResource(res,fancyTopImage);
        Matrix matrix = new Matrix();
        float scale = superRadius * getPctFancyImageBox() / (100*bmp.getScaledWidth(canvas));
        matrix.postScale(scale,scale);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        float coordX = superRadius-.5f*bmp.getWidth();
        float coordY = margin+.5f*(outterRadius - innerRadius)-.5f*bmp.getHeight();
        canvas.drawBitmap(bmp,coordX,coordY,mPaint);
    }

    private void drawFancyImageBottom(Canvas canvas) {
        Bitmap bmp = BitmapFactory.decodeResource(res,fancyBottomImage);
        Matrix matrix = new Matrix();
        float scale = superRadius * getPctFancyImageBox() / (100*bmp.getScaledWidth(canvas));
        matrix.postScale(scale,scale);

        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        float coordX = superRadius-.5f*bmp.getWidth();
        // The bottom band's center is superRadius plus innerRadius plus half the band, mirroring
        // the top placement.
        float coordY = superRadius+innerRadius+.5f*(outterRadius - innerRadius)-.5f*bmp.getHeight();
        canvas.drawBitmap(bmp,coordX,coordY,mPaint);
    }

    private void drawFancyImageLeft(Canvas canvas) {
        Bitmap bmp = BitmapFactory.decodeResource(res,fancyLeftImage);
        Matrix matrix = new Matrix();
        float scale = superRadius * getPctFancyImageBox() / (100*bmp.getScaledWidth(canvas));
        matrix.postScale(scale,scale);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        // Same sizing as the top image, centered vertically and placed in the middle of the left
        // ring band.
        float coordX = margin+.5f*(outterRadius - innerRadius)-.5f*bmp.getWidth();
        float coordY = superRadius-.5f*bmp.getHeight();
        canvas.drawBitmap(bmp,coordX,coordY,mPaint);
    }

    private void drawFancyImageRight(Canvas canvas) {
        Bitmap bmp = BitmapFactory.decodeResource(res,fancyRightImage);
        Matrix matrix = new Matrix();
        float scale = superRadius * getPctFancyImageBox() / (100*bmp.getScaledWidth(canvas));
        matrix.postScale(scale,scale);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        // Mirrors the left image across the center, in the middle of the right ring band.
        float coordX = superRadius+innerRadius+.5f*(outterRadius - innerRadius)-.5f*bmp.getWidth();
        float coordY = superRadius-.5f*bmp.getHeight();
        canvas.drawBitmap(bmp,coordX,coordY,mPaint);
    }

    /**
     * Scales the bitmap so its width equals the view width, twice superRadius, and draws it from
     * the top-left corner. Its height keeps the bitmap's aspect ratio.
     */
    private void drawFancyBackgroundImage(Canvas canvas) {
        Bitmap bmp = BitmapFactory.decodeResource(res,fancyBackgroundImage);
        Matrix matrix = new Matrix();
        float scale = 2 * superRadius / bmp.getScaledWidth(canvas);
        matrix.postScale(scale,scale);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        canvas.drawBitmap(bmp,0,0,mPaint);
    }

    /**
     * Runs the countdown. doInBackground only schedules a Timer and returns. The Timer's thread
     * counts ticks in milis and calls publishProgress, and onProgressUpdate on the UI thread turns
     * the tick count into a sector angle and a seconds label.
     */
    private class StartClockTask extends AsyncTask <Void, Void, Void> {

        /**
         * A one-element array so the anonymous TimerTask can increment a count shared with this
         * task's other methods.
         */
        final int milis[]={0};
        float timeFraction;
        float multiplier;

        /**
         * Example: time 60 and startTime 30 give timeFraction 0.5, so the sector starts at 180
         * degrees. They also give multiplier 1, so each tick adds 0.006 degrees and 30000 ticks
         * finish the circle.
         */
        StartClockTask() {
            timeFraction = (time-startTime) / (1.0f*time);
            multiplier = 60f / time;
        }

        // True once the ticks have swept the (1-timeFraction)*360 degrees still left. The check in
        // doInBackground keeps its own `<`, which, unlike !timeIsUp(), is false when time is 0 (NaN).
        boolean timeIsUp() {
            return (multiplier * sixPerSec * milis[0]) >= ( (1-timeFraction) * 360);
        }

        /**
         * invalidate only queues a redraw, so the first setTimeSector is overwritten before the
         * draw runs. The drawn angle is the start angle plus the ticks so far. The label shows
         * whole seconds left: startTime 30 after 1500 ticks gives 0:29.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            setSectorColor(sectorColor);
            Log.d("Sectorr",String.valueOf(startTime));
            setTimeSector(360 * timeFraction);
            invalidate();
            if (timeIsUp()) {
                setTimeSector(0);
                setTextLine2("0:00");
            } else {
                setTimeSector((timeFraction*360)+(multiplier * sixPerSec * milis[0]));
                setTextLine2(String.format("0:%02d",startTime-(milis[0]/1000)));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fresh task starts with milis at 0, so the Timer is scheduled unless the start
            // angle already covers the circle. That happens, for example, when startTime is 0 and
            // timeFraction becomes 1.
            if (( multiplier * sixPerSec * milis[0]) < ( (1-timeFraction) * 360)) {
                mTimer = new Timer();
                if (mTimer != null) {
                    mTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            // Publishing before incrementing makes the first update show the start
                            // angle and the full startTime label.
                            publishProgress();
                            milis[0]++;
                            // At the end of the count one more update shows it, the Timer stops
                            // and the watcher hears.
                            if (timeIsUp()) {
                                publishProgress();
                                mTimer.cancel();
                                if (taskWatcher!=null) {
                                    taskWatcher.setAtFinishingTime();
                                }
                            }
                        }
                    }, delay, period);
                }
            } else {
                // The task started with no time left. The watcher is told either way, and the tick
                // count is zeroed if the watcher reports a reset. Without a watcher, the task
                // cancels itself, so onCancelled clears the sector and label.
                if (taskWatcher!=null) {
                    if (taskWatcher.hasReset()) {
                        taskWatcher.setAtFinishingTime();
                        milis[0]=0;
                    } else if (!taskWatcher.hasReset()) {
                        taskWatcher.setAtFinishingTime();
                    } else {
                        cancel(true);
                    }
                } else {
                    cancel(true);
                }
            }
            return null;
        }

        /**
         * Runs as soon as doInBackground returns, usually long before the Timer finishes, so it
         * only forces one redraw.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            invalidate();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            setTimeSector(0);
            setTextLine2("0:00");
            invalidate();
        }

    }

    /**
     * Stops any earlier run first, so a new task and Timer never tick alongside an old one. A new
     * task instance is needed because an AsyncTask can be executed only once.
     */
    public void startAnimation() {
        stopAnimation();
        startClockTask=new StartClockTask();
        startClockTask.execute();
    }

    /**
     * Once doInBackground has returned, cancelling the task no longer stops anything. Cancelling
     * mTimer is what halts the ticks, and the dial keeps its last angle and label.
     */
    public void stopAnimation() {
        if (startClockTask!=null) {
            startClockTask.cancel(true);
        }
        if (mTimer!=null) {
            mTimer.cancel();
        }
    }
}
