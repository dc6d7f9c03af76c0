/*
 * Shows the four timer views together. TimersActivity builds a ring timer, a border timer, a
 * border-frames view and a stopwatch, and places them in a two-column grid. run() starts all four
 * and lets about three seconds pass while running the main looper. It then draws the content view
 * into a bitmap and writes it out as a PNG. TimeIsUp is the one callback type shared by all four
 * views and only prints which view called.
 */
package com.sollevo.hac_ring_timer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The library in use: an Activity lays out the four views, starts them, and after about three
 * seconds the screen is written to target/example.png. Run it with
 * {@code mvn -B test -Dtest=Example} (x86-64 only: native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h700dp")
public class Example {

    /** Prints a line when a view calls it back. */
    static class TimeIsUp implements HACRingTimer.TaskWatcher, HACRingBorderTimer.AtFinishingTask,
            HACRingBorderFrames.AtFinishingTask, HACSimpleStopwatch.AtFinishingTask {
        /**
         * This label is printed ahead of "time is up", so the output tells the four views apart.
         */
        final String view;

        TimeIsUp(String view) {
            this.view = view;
        }

        @Override
        public void setAtFinishingTime() {
            System.out.println(view + ": time is up");
        }

        @Override
        public boolean hasReset() {
            // HACRingTimerTest shows the ring timer's watcher is called whether this answers true
            // or false.
            return false;
        }
    }

    public static class TimersActivity extends Activity {
        HACRingTimer ringTimer;
        HACRingBorderTimer borderTimer;
        HACRingBorderFrames borderFrames;
        HACSimpleStopwatch stopwatch;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Called before super.onCreate so the window and the views built below take this
            // theme.
            setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            GridLayout grid = new GridLayout(this);
            // Views fill the grid in add order: ring timer and border timer on the first row,
            // border frames and stopwatch on the second.
            grid.setColumnCount(2);
            grid.setBackgroundColor(Color.WHITE);

            ringTimer = new HACRingTimer(this);
            ringTimer.setPctOutterRadius(90);
            ringTimer.setPctInnerRadius(70);
            ringTimer.setPctFancyImageBox(15);
            ringTimer.setCanvasColor(Color.WHITE);
            ringTimer.setRingColor(Color.LTGRAY);
            ringTimer.setSectorColor(0xFF1E88E5);
            ringTimer.setTextLine1("Ring timer");
            ringTimer.setPctFontLine1(14);
            ringTimer.setLineColor1(Color.DKGRAY);
            ringTimer.setPctLine1FromCenter(25);
            ringTimer.setPctFontLine2(30);
            ringTimer.setLineColor2(0xFF1E88E5);
            ringTimer.setPctLine2FromCenter(-5);
            // In HACRingTimerTest, 45 of 60 starts the sector at 90 degrees, a quarter used. So 30
            // and 30 start it empty, and the time line counts down from 0:30.
            ringTimer.setTime(30);
            ringTimer.setStartTime(30);
            ringTimer.setFancyTopImage(android.R.drawable.star_big_on);
            ringTimer.setTaskWatcher(new TimeIsUp("HACRingTimer"));

            borderTimer = new HACRingBorderTimer(this);
            borderTimer.setStartPicture(android.R.drawable.presence_online);
            borderTimer.setStopPicture(android.R.drawable.presence_busy);
            borderTimer.setTailPicture(android.R.drawable.star_on);
            borderTimer.setFancyTopImage(android.R.drawable.star_big_on);
            borderTimer.setClockPicture(android.R.drawable.ic_menu_recent_history);
            borderTimer.setTextLine1("Border");
            borderTimer.setTextLine2("timer");
            borderTimer.setTextLine3Prefix("Left");
            borderTimer.setPctFontLine1(14);
            borderTimer.setPctFontLine2(12);
            borderTimer.setPctFontLine3(12);
            borderTimer.setPctLine1FromTop(35);
            borderTimer.setPctLine2FromTop(50);
            borderTimer.setPctLine3FromTop(70);
            borderTimer.setOffsetTimer(1.2f);
            borderTimer.setDuration(30000);
            borderTimer.setTimeRemaining(20000);
            borderTimer.setAtFinishingTask(new TimeIsUp("HACRingBorderTimer"));

            borderFrames = new HACRingBorderFrames(this);
            borderFrames.setStartPicture(android.R.drawable.presence_online);
            borderFrames.setStopPicture(android.R.drawable.presence_busy);
            borderFrames.setTailPicture(android.R.drawable.star_on);
            borderFrames.setFancyTopImage(android.R.drawable.star_big_on);
            borderFrames.setMsgPicture1(android.R.drawable.ic_dialog_info);
            borderFrames.setMsgPicture2(android.R.drawable.ic_dialog_alert);
            borderFrames.setMsgPicture3(android.R.drawable.ic_dialog_email);
            // 5000 of 30000 used puts the sector at 60 degrees, in the first third, where
            // HACRingBorderFramesTest shows the first message picture.
            borderFrames.setDuration(30000);
            borderFrames.setTimeRemaining(25000);
            borderFrames.setAtFinishingTask(new TimeIsUp("HACRingBorderFrames"));

            stopwatch = new HACSimpleStopwatch(this);
            stopwatch.setPctOutterRadius(90);
            stopwatch.setPctInnerRadius(60);
            stopwatch.setPctFancyImageBox(20);
            stopwatch.setCanvasColor(0xFFFFF8E1);
            stopwatch.setRingColor(0xFFFFE082);
            stopwatch.setSectorColor(0xFFE53935);
            stopwatch.setTextLine1("Stopwatch");
            stopwatch.setPctFontLine1(14);
            stopwatch.setLineColor1(Color.DKGRAY);
            stopwatch.setPctLine1FromCenter(25);
            stopwatch.setPctFontLine2(30);
            stopwatch.setLineColor2(0xFFE53935);
            stopwatch.setPctLine2FromCenter(-5);
            // The stopwatch takes seconds, and equal values leave nothing used, so the ring starts
            // empty.
            stopwatch.setDuration(30);
            stopwatch.setTimeRemaining(30);
            stopwatch.setFancyTopImage(android.R.drawable.star_big_on);
            stopwatch.setFancyTopImage2(android.R.drawable.star_big_off);
            stopwatch.setAtFinishingTask(new TimeIsUp("HACSimpleStopwatch"));

            for (View view : new View[] {ringTimer, borderTimer, borderFrames, stopwatch}) {
                // Each cell is 300 x 300 px, the size the unit tests draw at.
                grid.addView(view, 300, 300);
            }
            setContentView(grid);
        }
    }

    @Test
    public void run() throws InterruptedException, IOException {
        // setup takes the activity through create, start and resume, so the grid is attached and
        // laid out before the timers start.
        TimersActivity activity = Robolectric.buildActivity(TimersActivity.class).setup().get();
        activity.ringTimer.startAnimation();
        activity.borderTimer.startAnimation();
        activity.borderFrames.startAnimation();
        activity.stopwatch.startAnimation();
        // Thirty rounds of 100 ms come to about three seconds. Each idle runs whatever was posted
        // to the main looper during the sleep before the next one.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The content frame holds the grid, and its size follows the screen set by the qualifiers
        // on the class.
        View content = activity.findViewById(android.R.id.content);
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        File file = new File("target/example.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
        activity.ringTimer.stopAnimation();
    }
}
