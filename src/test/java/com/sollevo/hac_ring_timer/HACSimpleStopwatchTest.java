/*
 * Checks HACSimpleStopwatch against the wall clock. stopwatch() starts a view with its duration
 * and time left in seconds and notes when, and at() sleeps until an offset from then and draws.
 * assertRing compares the sector's reach, the time line and which top picture is drawn. The sector
 * is the used share of the duration. When a turn ends the ring holds full with the second top
 * picture, then restarts empty.
 */
package com.sollevo.hac_ring_timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HACSimpleStopwatchTest {
    static final int RING = 0xFF00AA00, CANVAS = 0xFFFFFFFF, SECTOR = 0xFFCC0000;
    final Finished finished = new Finished();
    /**
     * Holds the wall time just after startAnimation, from which at() measures its offsets.
     */
    long started;

    HACSimpleStopwatch stopwatch(long duration, long timeRemaining) {
        HACSimpleStopwatch stopwatch = new HACSimpleStopwatch(RuntimeEnvironment.getApplication());
        stopwatch.setPctOutterRadius(90);
        stopwatch.setPctInnerRadius(70);
        stopwatch.setPctFancyImageBox(20);
        stopwatch.setRingColor(RING);
        stopwatch.setCanvasColor(CANVAS);
        stopwatch.setSectorColor(SECTOR);
        stopwatch.setFancyTopImage(android.R.drawable.star_big_on);
        stopwatch.setFancyTopImage2(android.R.drawable.star_big_off);
        stopwatch.setAtFinishingTask(finished);
        stopwatch.setDuration(duration);
        stopwatch.setTimeRemaining(timeRemaining);
        stopwatch.startAnimation();
        started = System.currentTimeMillis();
        return stopwatch;
    }

    /** Draws the stopwatch once `millis` have passed since it started. */
    Drawn at(HACSimpleStopwatch stopwatch, long millis) throws InterruptedException {
        // The wait is clamped at 0, because sleep rejects a negative time, so an offset already
        // passed draws at once.
        Thread.sleep(Math.max(0, started + millis - System.currentTimeMillis()));
        return Drawn.draw(stopwatch);
    }

    static void assertRing(Drawn canvas, float sweep, String line2, String topImage) {
        // The sector is checked within 5 degrees.
        assertEquals(sweep, canvas.sweep(2), 5);
        assertEquals(line2, canvas.texts().get(1));
        assertTrue(canvas.description().contains("drawable/" + topImage + " "));
    }

    @Test
    public void drawsRingSectorLinesAndImages() {
        HACSimpleStopwatch stopwatch = stopwatch(60, 45);
        stopwatch.setTextLine1("Go");
        stopwatch.setPctFontLine1(20);
        stopwatch.setLineColor1(0xFF0000FF);
        stopwatch.setPctLine1FromCenter(20);
        stopwatch.setPctFontLine2(30);
        stopwatch.setLineColor2(0xFF00FFFF);
        stopwatch.setFancyBottomImage(android.R.drawable.star_on);
        stopwatch.setFancyLeftImage(android.R.drawable.star_off);
        stopwatch.setFancyRightImage(android.R.drawable.presence_busy);
        stopwatch.setFancyBackgroundImage(android.R.drawable.presence_online);

        Drawn canvas = Drawn.draw(stopwatch);

        assertEquals(Arrays.toString(new int[] {RING, CANVAS, SECTOR, CANVAS}), canvas.pathColors());
        // 15 of 60 s used gives 90 degrees, and 45 s left shows as 0:44.
        assertRing(canvas, 90, "0:44", "star_big_on");
        assertEquals("Go", canvas.texts().get(0));
        assertEquals(0xFF0000FF, canvas.textPaints.get(0).getColor());
        assertEquals(30, canvas.textPaints.get(0).getTextSize(), 0.01);
        assertEquals(120, shadowOf(canvas).getDrawnTextEvent(0).y, 0.01);
        assertEquals(0xFF00FFFF, canvas.textPaints.get(1).getColor());
        assertEquals(45, canvas.textPaints.get(1).getTextSize(), 0.01);
        for (String image : new String[] {"star_on", "star_off", "presence_busy", "presence_online"}) {
            assertTrue(image, canvas.description().contains("drawable/" + image + " "));
        }
        assertEquals("300x300", Drawn.wrapped(stopwatch(60, 45)));
    }

    @Test
    public void countsDownThenHoldsFullThenResetsThenFinishes() throws InterruptedException {
        // A first draw in a fresh JVM loads the drawing classes; this one keeps that off the clock.
        Drawn.draw(stopwatch(4, 2));
        // This is a 4 s turn with 2 s left and two waits of 400 ms.
        HACSimpleStopwatch stopwatch = stopwatch(4, 2);
        stopwatch.setWaitTime1(400);
        stopwatch.setWaitTime2(400);

        // Half is used, so 180 degrees.
        assertRing(at(stopwatch, 0), 180, "0:01", "star_big_on");
        // 1.2 s on, 3.2 of 4 s are used: 0.8 x 360 = 288.
        assertRing(at(stopwatch, 1200), 288, "0:00", "star_big_on");
        // At 2.2 s the 2 s left have run out, and the ring holds nearly full with the second top
        // picture.
        assertRing(at(stopwatch, 2200), 359, "0:00", "star_big_off");
        // By 2.6 s, after the 400 ms hold, the ring has restarted empty, the time reads 0:03, and
        // the first top picture is back.
        assertRing(at(stopwatch, 2600), 0, "0:03", "star_big_on");
        assertEquals(0, finished.calls.get());
        at(stopwatch, 3000);
        // The finishing callback has come exactly once by 3 s.
        assertEquals(1, finished.calls.get());
    }

    @Test
    public void pauseBeforeRestartHoldsTheRingFullForItsLastMilliseconds() throws InterruptedException {
        HACSimpleStopwatch stopwatch = stopwatch(10, 1);
        stopwatch.setShowPauseBeforeRestart(true);
        // This is a 10 s turn with 1 s left, held full for its last 700 ms.
        stopwatch.setPauseBeforeRestart(700);

        // 9 of 10 s used gives 324 degrees.
        assertRing(at(stopwatch, 0), 324, "0:00", "star_big_on");
        // At 400 ms only 600 ms are left, inside the 700 ms hold.
        assertRing(at(stopwatch, 400), 359, "0:00", "star_big_off");
    }

    @Test
    public void pauseAfterRestartHoldsTheRingEmptyForItsFirstMilliseconds() throws InterruptedException {
        HACSimpleStopwatch stopwatch = stopwatch(20, 19);
        stopwatch.setShowPauseAfterRestart(true);
        // With 19 of 20 s left, 1 s is used, and the hold covers the first 1200 ms of the turn.
        stopwatch.setPauseAfterRestart(1200);

        // At 1 s used, the hold still keeps the ring empty.
        assertRing(at(stopwatch, 0), 0, "0:18", "star_big_on");
        // At 1.4 s used the hold is over: 1.4 / 20 x 360 = 25.2 degrees.
        assertRing(at(stopwatch, 400), 25.2f, "0:18", "star_big_on");
    }

    @Test
    public void stopBeforeRestartHoldsTheRingFull() {
        HACSimpleStopwatch stopwatch = stopwatch(30, 20);
        stopwatch.setShowPauseBeforeRestart(true);

        stopwatch.stopAnimation();

        // Stopping before restart shows a full ring, 0:00 and the second top picture, without
        // calling back.
        assertRing(Drawn.draw(stopwatch), 359, "0:00", "star_big_off");
        assertEquals(0, finished.calls.get());
    }

    @Test
    public void stopAfterRestartEmptiesTheRingAndShowsTheFullDuration() {
        HACSimpleStopwatch stopwatch = stopwatch(30, 20);
        stopwatch.setShowPauseAfterRestart(true);

        stopwatch.stopAnimation();

        // Stopping after restart shows an empty ring and 0:29 for the 30 s duration.
        assertRing(Drawn.draw(stopwatch), 0, "0:29", "star_big_on");
    }
}
