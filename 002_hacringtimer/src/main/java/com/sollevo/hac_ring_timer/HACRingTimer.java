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
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A ring-shaped countdown view whose sizes are percentages of superRadius, the half-width set in
 * onMeasure. While startAnimation runs, a wedge in sectorColor grows clockwise over the ring from
 * 12 o'clock.
 */
public class HACRingTimer extends View {
    private String timerText;
    private String secondLine;
    private float pctFontTimerText;
    private float pctFontSecondLine;
    private float timeSector ;
    private int canvasColor;
    private int ringColor;
    private int sectorColor;
    private int textColor;
    StartClockTask startClockTask;
    private Timer mTimer;
    /**
     * The sweep and label maths count ticks, not milliseconds, so a full turn takes 60000 ticks
     * times period; a period of 2 stretches it to two minutes.
     */
    private int period = 1;  //Clock tick period in milliseconds
    private int delay = 1;   // delay in milliseconds before the first clock tick
    private float pctOutterRadius;
    private float pctInnerRadius;
    private float pctFancyImageBox;
    private float margin = 0;
    private float offsetBox = 0;
    private float outterRadius;
    private float innerRadius;
    private float fancyImageBox;
    private float superRadius;
    private Paint mPaint = new Paint();
    private Path mPath = new Path();
    private Typeface mFancyTypeface;
    private int fancyTopImage;
    private int fancyBottomImage;
    private int fancyLeftImage;
    private int fancyRightImage;
    private int fancyBackgroundImage;
    /**
     * Resources are read once, at construction, and decode every image id; an id of 0 means onDraw
     * skips that image.
     */
    Resources res = getResources();

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setPctFontSecondLine(float pctFontSecondLine) {
        this.pctFontSecondLine = pctFontSecondLine;
    }

    public void setPctFontTimerText(float pctFontTimerText) {
        this.pctFontTimerText = pctFontTimerText;
    }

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

    public float getPctOutterRadius() {
        return pctOutterRadius;
    }

    public void setPctOutterRadius(float pctOutterRadius) {
        this.pctOutterRadius = pctOutterRadius;
    }

    public float getPctInnerRadius() {
        return pctInnerRadius;
    }

    public void setPctInnerRadius(float pctInnerRadius) {
        this.pctInnerRadius = pctInnerRadius;
    }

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
     * Sweep angle in degrees, clockwise from 12 o'clock.
     */
    public void setTime(float time) {
        this.timeSector =time;
    }

    public float getTimeSector() {
        return timeSector;
    }

    /**
     * A null value makes onDraw skip the main text.
     */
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



    public HACRingTimer(Context context) {
        super(context);
    }

    public HACRingTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HACRingTimer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width, height;
        // Both desired sizes come from the last measured width, so a height that is not EXACTLY
        // follows the width.
        int desiredWidth = getMeasuredWidth();
        int desiredHeight = getMeasuredWidth();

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

        //MUST CALL THIS
        superRadius = 0.5f * width;
        // superRadius is half the width and serves as both coordinates of the centre, so all
        // drawing assumes a square as wide as the view.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        //software layer, no hardware acceleration
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Radii are percentages of superRadius: width 400 gives superRadius 200, and 90 and 70
        // percent give 180 and 140, a ring 40 thick.
        outterRadius = getPctOutterRadius() * superRadius/100;
        innerRadius = getPctInnerRadius() * superRadius/100;

        fancyImageBox = getPctFancyImageBox() * superRadius/100;

        if (outterRadius - innerRadius > fancyImageBox) {
            this.offsetBox = (fancyImageBox - outterRadius - innerRadius) / 2;
        }else{
            this.offsetBox = 0;
        }

        // Gap from the top and left edges to the outer circle: 200 - 180 = 20, and 0 once the
        // outer radius reaches superRadius.
        if (superRadius - outterRadius > 0){
            this.margin = superRadius - outterRadius;
        }else{
            this.margin = 0;
        }

        // Every step paints over the previous ones, so the background goes first and the text and
        // images last.
        if (fancyBackgroundImage != 0) {
            drawFancyBackgroundImage(canvas);
        }
        drawTimerSector(canvas);

        turnArrow( canvas, timeSector);

        if(timerText != null){
            drawTimerText(canvas);
        }

        if(secondLine != null){
            drawSecondLine(canvas);
        }

        if (fancyTopImage != 0){
            drawFancyImageTop(canvas);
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


    /**
     * The hole is painted in canvasColor rather than cut out, so the centre shows canvasColor and
     * not whatever lies behind the view.
     */
    private void drawTimerSector(Canvas canvas) {
        mPaint.setAntiAlias(true);
        mPaint.setColor(ringColor);
        mPaint.setStrokeWidth(2);
        setLayerType(View.LAYER_TYPE_SOFTWARE, mPaint);
        mPath.addCircle(superRadius ,superRadius  ,outterRadius, Path.Direction.CW);
        mPath.close();
        canvas.drawPath(mPath, mPaint);


        mPath = new Path();
        mPath.addCircle(superRadius ,superRadius,innerRadius, Path.Direction.CW);
        mPath.close();
        mPaint.setColor(canvasColor);
        canvas.drawPath(mPath, mPaint);
    }


    /**
     * Draws a wedge from 12 o'clock (start angle -90) clockwise by timeSector degrees in
     * sectorColor. The same wedge over the inner disc is then drawn in canvasColor, so only the
     * ring band keeps the colour; 90 degrees covers 12 to 3 o'clock.
     */
    private void turnArrow(Canvas canvas, float timeSector) {
        mPath = new Path();
        mPath.moveTo(superRadius  , superRadius);
        mPath.lineTo(superRadius   , margin);
        // This is the bounding square of the outer circle. With margin 20 and outterRadius 180 it
        // spans 20..380, centred on 200 only while margin equals superRadius minus outterRadius.
        RectF rectF = new RectF(margin, margin,  2 * outterRadius + margin,  2 * outterRadius + margin);
        mPath.arcTo(rectF, -90.0f, timeSector);
        mPath.close();
        mPaint.setColor(sectorColor);
        canvas.drawPath(mPath, mPaint);


        mPath = new Path();
        mPath.moveTo(superRadius  , superRadius  );
        mPath.lineTo(superRadius  , superRadius - innerRadius );
        rectF = new RectF(superRadius - innerRadius, superRadius - innerRadius,  superRadius + innerRadius,  superRadius + innerRadius);
        mPath.arcTo(rectF, -90.0f, timeSector);
        mPath.close();
        mPaint.setColor(canvasColor);
        canvas.drawPath(mPath, mPaint);
    }

    private void drawTimerText(Canvas canvas) {

        mPaint.setColor(textColor);
        mPaint.setTextSize(pctFontTimerText * superRadius/100);
        Rect bounds = new Rect();
        Rect bounds2 = new Rect();
        // Measured on the sample "9:99" instead of timerText, so the position does not shift as
        // the digits change width.
        mPaint.getTextBounds("9:99",0,"9:99".length(),bounds);
        float twidth = bounds.width();
        float theight = bounds.height();
        if(secondLine != null){
            // The size is switched only to measure the second line, then restored, because mPaint
            // is shared by every draw call.
            mPaint.setTextSize(pctFontSecondLine * superRadius/100);
            mPaint.getTextBounds(secondLine, 0, secondLine.length(), bounds2);
            mPaint.setTextSize(pctFontTimerText * superRadius/100);
            // exactCenterY is negative for glyphs above the baseline, so subtracting it lowers the
            // baseline by half the text height; top -40 and bottom 0 put the baseline at
            // superRadius + 20. The second-line and 1.5x terms push the timer text further down.
            canvas.drawText(timerText,superRadius  - bounds.exactCenterX()
                    ,superRadius - bounds2.exactCenterY() - 1.5f * bounds.exactCenterY(),mPaint);
        }else{
            canvas.drawText(timerText,superRadius  - bounds.exactCenterX()
                    ,superRadius - bounds.exactCenterY(),mPaint);
        }
    }

    private void drawSecondLine(Canvas canvas) {

        mPaint.setColor(textColor);
        // Fake bold stays set on the shared mPaint, so text drawn in later frames also uses it.
        mPaint.setFakeBoldText(true);
        mPaint.setTextSize(pctFontSecondLine * superRadius/100);
        Rect bounds = new Rect();
        Rect bounds2 = new Rect();
        mPaint.getTextBounds(secondLine ,0,secondLine.length(),bounds);
        float twidth = bounds.width();
        float theight = bounds.height();

        if(timerText != null){
            mPaint.setTextSize(pctFontTimerText * superRadius/100);
            mPaint.getTextBounds("9:99",0,"9:99".length(),bounds2);
            mPaint.setTextSize(pctFontSecondLine * superRadius/100);
            // The baseline uses the centring offset of the "9:99" sample at the timer font size.
            canvas.drawText(secondLine,superRadius  - bounds.exactCenterX()
                    ,superRadius - bounds2.exactCenterY(),mPaint);
        }else {
            canvas.drawText(secondLine, superRadius - bounds.exactCenterX()
                    , superRadius - bounds.exactCenterY(), mPaint);
        }
    }

    private void drawFancyImageTop(Canvas canvas) {
        // Decoded and rescaled on every draw.
        Bitmap bmp = BitmapFactory.decodeResource(res, fancyTopImage);
        Matrix matrix = new Matrix();
        // The bitmap width becomes pctFancyImageBox percent of superRadius. With superRadius 200
        // and 20 percent the target is 40 px, so a bitmap 80 px wide at the canvas density gets
        // scale 0.5.
        float scale = ( superRadius * getPctFancyImageBox() / ( 100 * bmp.getScaledWidth(canvas)));
        matrix.postScale(scale, scale);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        float coordX = superRadius -  0.5f * bmp.getWidth();
        // Centred on the midpoint of the ring band above the hole, e.g. 20 + 20 = 40.
        float coordY = margin + 0.5f * (outterRadius - innerRadius ) - 0.5f * bmp.getHeight();
        canvas.drawBitmap(bmp, coordX, coordY , mPaint);
    }

    private void drawFancyImageBottom(Canvas canvas) {
        Bitmap bmp = BitmapFactory.decodeResource(res, fancyBottomImage);
        Matrix matrix = new Matrix();
        float scale = ( superRadius * getPctFancyImageBox() / ( 100 * bmp.getScaledWidth(canvas)));
        matrix.postScale(scale, scale);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        float coordX = superRadius -  0.5f * bmp.getWidth();
        // Midpoint of the band below the hole, e.g. 200 + 140 + 20 = 360.
        float coordY = superRadius + innerRadius + 0.5f  * (outterRadius - innerRadius) - 0.5f * bmp.getHeight();
        canvas.drawBitmap(bmp, coordX,  coordY, mPaint);
    }

    private void drawFancyImageLeft(Canvas canvas) {
        Bitmap bmp = BitmapFactory.decodeResource(res, fancyLeftImage);
        Matrix matrix = new Matrix();
        float scale = (superRadius * getPctFancyImageBox() / ( 100 * bmp.getScaledWidth(canvas)));
        matrix.postScale(scale, scale);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        // Midpoint of the band left of the hole, mirroring the top image.
        float coordX = margin + 0.5f * ( outterRadius - innerRadius) -  0.5f * bmp.getWidth();
        float coordY =  superRadius  -  0.5f * bmp.getHeight();
        canvas.drawBitmap(bmp, coordX, coordY, mPaint);
    }

    private void drawFancyImageRight(Canvas canvas) {
        Bitmap bmp = BitmapFactory.decodeResource(res, fancyRightImage);
        Matrix matrix = new Matrix();
        float scale = ( superRadius * getPctFancyImageBox() / ( 100 * bmp.getScaledWidth(canvas)));
        matrix.postScale(scale, scale);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        // Midpoint of the band right of the hole, mirroring the bottom image.
        float coordX = superRadius + innerRadius + 0.5f * (outterRadius - innerRadius) - 0.5f * bmp.getWidth();
        float coordY = superRadius - 0.5f * bmp.getHeight();
        canvas.drawBitmap(bmp, coordX, coordY, mPaint);
    }

    private void drawFancyBackgroundImage(Canvas canvas) {

        Bitmap bmp = BitmapFactory.decodeResource(res, fancyBackgroundImage);
        Matrix matrix = new Matrix();
        // The height scales by the same factor, so only the width is matched to the view.
        float scale = (2 * superRadius /  ( 1 * bmp.getScaledWidth(canvas)));  // scale to the full view width
        matrix.postScale(scale, scale);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        float coordX = 0;
        float coordY = 0;
        canvas.drawBitmap(bmp, coordX, coordY, mPaint);
    }

    /**
     * Cancels the previous task reference, then starts a fresh task with its counter at 0.
     */
    public void startAnimation() {
        // Code required to start animation
        if (startClockTask!= null){
            startClockTask.cancel(true);
        }
        startClockTask = new StartClockTask();
        startClockTask.execute();
    }

    public void stopAnimation() {
        if (startClockTask != null) {
            startClockTask.cancel(true);
        }
    }

    private class StartClockTask extends AsyncTask<Void, Void, Void> {

        /**
         * A one-element array lets the anonymous TimerTask increment it. It starts at 0 for every
         * task that startAnimation creates.
         */
        final int[] counter = {0};
        @Override
        protected void onProgressUpdate(Void... values) {
            setSectorColor(sectorColor);
            invalidate();                           // Redraw

            // At counter 60000 the sweep would reach 360, so the sector is cleared and the label
            // stays at "0:00".
            if ((float) 0.006 * (counter[0]) >= 360.0f){
                setTime((float) 0.0 );
                setTimerText("0:00");
            }else{
                // Each tick adds 0.006 degrees (360 degrees over 60000 ticks), so at a 1 ms period
                // the ring fills in a minute. For example, counter 15000 gives a 90 degree sweep
                // and "0:44", from 59 - 15000/1000 with integer division.
                setTime((float) 0.006 * (counter[0]) );  // (360 degrees / 60000 ms = 0.006)
                setTimerText(String.format("0:%02d",59 - (counter[0]) / 1000));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            if ((float) 0.006 * (counter[0]) < 360.0f) {
                mTimer = new Timer();
                if (null != mTimer) {
                    // publishProgress runs on the Timer thread, and AsyncTask delivers
                    // onProgressUpdate on the UI thread, where the setters and invalidate run.
                    // doInBackground returns right after scheduling, and the ticks keep coming
                    // from the Timer thread.
                    mTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            publishProgress();
                            counter[0]++;
                        }
                    }, delay, period);
                }
            }else{
                this.cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            setTime((float) 0.0 );
            setTimerText(timerText);
            invalidate();
        }
    }
}
