/*
 * Checks HACRingBorderTimer. Each view is built with pictures, three text lines and a finishing
 * callback, then started at a duration and remaining time in milliseconds and drawn through Drawn.
 * The checks read the description for pictures and tail angle, the drawn texts with their paints,
 * and the Finished count. The fourth text is the remaining time as mm:ss, which falls as wall time
 * passes after startAnimation.
 */
package com.sollevo.hac_ring_timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HACRingBorderTimerTest {
    final Finished finished = new Finished();

    HACRingBorderTimer border(long duration, long timeRemaining) {
        HACRingBorderTimer timer = new HACRingBorderTimer(RuntimeEnvironment.getApplication());
        timer.setStartPicture(android.R.drawable.presence_online);
        timer.setStopPicture(android.R.drawable.presence_busy);
        timer.setTailPicture(android.R.drawable.star_on);
        timer.setFancyTopImage(android.R.drawable.star_big_on);
        timer.setClockPicture(android.R.drawable.ic_menu_recent_history);
        timer.setTextLine1("Time");
        timer.setTextLine2("left");
        timer.setTextLine3Prefix("Left ");
        // Sizes are percentages of half the 300 px side: 20 gives the 30 px first line, and 10
        // gives the 15 px time text checked below.
        timer.setPctFontLine1(20);
        timer.setPctFontLine2(15);
        timer.setPctFontLine3(10);
        timer.setAtFinishingTask(finished);
        timer.setDuration(duration);
        timer.setTimeRemaining(timeRemaining);
        timer.startAnimation();
        return timer;
    }

    @Test
    public void drawsStartOverStopWithTailTopTextsAndClock() {
        Drawn canvas = Drawn.draw(border(2000, 1500));

        String drawn = canvas.description();
        assertTrue(drawn.indexOf("presence_busy") < drawn.indexOf("presence_online"));
        for (String image : new String[] {"presence_busy", "star_on", "star_big_on", "ic_menu_recent_history"}) {
            assertTrue(image, drawn.contains("drawable/" + image + " "));
        }
        assertEquals(Arrays.asList("Time", "left", "Left ", "00:01"), canvas.texts());
        assertEquals(30, canvas.textPaints.get(0).getTextSize(), 0.01);
        assertEquals(0xFF4EB7F3, canvas.textPaints.get(1).getColor());
        assertEquals(15, canvas.textPaints.get(3).getTextSize(), 0.01);
        assertEquals(0xFF006EC1, canvas.textPaints.get(3).getColor());
        // Exactly one line goes into the drawing.
        assertEquals(1, shadowOf(canvas).getLinePaintHistoryCount());

        HACRingBorderTimer longLine = border(2000, 1500);
        longLine.setTextLine2("seconds left");
        // A longer second line is still drawn whole.
        assertEquals("seconds left", Drawn.draw(longLine).texts().get(1));
        assertEquals("300x300", Drawn.wrapped(border(2000, 1500)));
    }

    @Test
    public void hidesTailAndTopUpToTenDegrees() {
        // 2000 left of 2000 means nothing used, within the ten degrees that hide the tail and top
        // picture.
        String drawn = Drawn.draw(border(2000, 2000)).description();

        assertFalse(drawn.contains("star_on"));
        assertFalse(drawn.contains("star_big_on"));
    }

    @Test
    public void sweepsFromTheUsedShareAndCountsDownTheRemainingTime() throws InterruptedException {
        HACRingBorderTimer timer = border(2000, 1500);

        Drawn first = Drawn.draw(timer);
        // 500 of 2000 used gives 90 degrees, checked within 5.
        assertEquals(92, first.tailAngle(), 5);
        assertEquals("00:01", first.texts().get(3));
        Thread.sleep(600);
        Drawn later = Drawn.draw(timer);
        // After 600 ms at least 1100 of 2000 is used, 198 degrees, and under a second is left.
        assertTrue(later.tailAngle() > 190);
        assertEquals("00:00", later.texts().get(3));
    }

    @Test
    public void lineThreeShowsMinutesAndSecondsAndZeroForANegativeTime() {
        assertEquals("00:00", Drawn.draw(border(2000, -5000)).texts().get(3));
        // 90500 ms is 90 whole seconds, so 01:30. 6000500 ms is 6000 s, shown as 100:00, so
        // minutes take more than two digits. A negative time shows as 00:00.
        assertEquals("01:30", Drawn.draw(border(120000, 90500)).texts().get(3));
        assertEquals("100:00", Drawn.draw(border(7200000, 6000500)).texts().get(3));
    }

    @Test
    public void callsFinishingTaskOnEachDrawOnceTheRemainingTimeHasPassed() throws InterruptedException {
        HACRingBorderTimer timer = border(1000, 200);
        Drawn.draw(timer);
        assertEquals(0, finished.calls.get());

        Thread.sleep(400);
        // 400 ms outlasts the 200 ms left, and each draw after that calls back once.
        Drawn.draw(timer);
        Drawn.draw(timer);
        assertEquals(2, finished.calls.get());

        // A view started with nothing left calls back on its first draw.
        Drawn.draw(border(1000, 0));
        assertEquals(3, finished.calls.get());
    }

    @Test
    public void stopBeforeRestartShowsANearlyFullSectorAndZero() {
        HACRingBorderTimer timer = border(2000, 1500);
        timer.setShowPauseBeforeRestart(true);

        timer.stopAnimation();
        Drawn canvas = Drawn.draw(timer);

        // A stop before restart shows 359.9 degrees and 00:00, keeps the top picture, and does not
        // call back.
        assertEquals(359.9, canvas.tailAngle(), 0.01);
        assertTrue(canvas.description().contains("star_big_on"));
        assertEquals("00:00", canvas.texts().get(3));
        assertEquals(0, finished.calls.get());
    }

    @Test
    public void stopAfterRestartShowsAnEmptySectorAndTheFullDuration() {
        HACRingBorderTimer timer = border(20000, 15000);
        timer.setShowPauseAfterRestart(true);

        timer.stopAnimation();
        Drawn canvas = Drawn.draw(timer);

        assertEquals(-1, canvas.tailAngle(), 0);
        // A stop after restart hides the tail and shows the whole 20000 ms duration as 00:20.
        assertEquals("00:20", canvas.texts().get(3));
    }
}
