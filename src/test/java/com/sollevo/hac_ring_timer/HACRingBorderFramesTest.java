/*
 * Checks HACRingBorderFrames by starting a view at a given duration and remaining time in
 * milliseconds, drawing it through Drawn, and reading the shadow's description. The checks cover
 * which pictures appear, how far the tail is turned and how often the finishing callback ran. The
 * tail's turn is the used share of the duration, (duration - remaining) / duration of 360 degrees.
 * The message picture follows the third of the turn it falls in.
 */
package com.sollevo.hac_ring_timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HACRingBorderFramesTest {
    /**
     * JUnit makes a new instance for each test, so the count starts at zero in every test and is
     * shared by all views built in it.
     */
    final Finished finished = new Finished();

    HACRingBorderFrames frames(long duration, long timeRemaining) {
        HACRingBorderFrames frames = new HACRingBorderFrames(RuntimeEnvironment.getApplication());
        frames.setStartPicture(android.R.drawable.presence_online);
        frames.setStopPicture(android.R.drawable.presence_busy);
        frames.setTailPicture(android.R.drawable.star_on);
        frames.setFancyTopImage(android.R.drawable.star_big_on);
        frames.setMsgPicture1(android.R.drawable.ic_dialog_info);
        frames.setMsgPicture2(android.R.drawable.ic_dialog_alert);
        frames.setMsgPicture3(android.R.drawable.ic_dialog_email);
        frames.setAtFinishingTask(finished);
        frames.setDuration(duration);
        frames.setTimeRemaining(timeRemaining);
        frames.startAnimation();
        return frames;
    }

    @Test
    public void drawsStartOverStopWithTailAndTopPastTenDegrees() {
        String drawn = Drawn.draw(frames(3000, 1500)).description();
        // The stop picture comes first in the description, so the start picture is drawn over it.
        assertTrue(drawn.indexOf("presence_busy") < drawn.indexOf("presence_online"));
        assertTrue(drawn.contains("drawable/star_on "));
        assertTrue(drawn.contains("drawable/star_big_on "));

        // With nothing used, the tail and top picture are left out.
        String start = Drawn.draw(frames(3000, 3000)).description();
        assertFalse(start.contains("star_on"));
        assertFalse(start.contains("star_big_on"));
        assertEquals("300x300", Drawn.wrapped(frames(3000, 1500)));
    }

    @Test
    public void showsOneMessagePerThirdOfTheTurn() {
        assertTrue(Drawn.draw(frames(3000, 3000)).description().contains("ic_dialog_info"));
        assertTrue(Drawn.draw(frames(3000, 1500)).description().contains("ic_dialog_alert"));
        // 3000 left means nothing used, so the first third; 1500 is half, the middle third; 500
        // left is 5/6 used, the last third.
        assertTrue(Drawn.draw(frames(3000, 500)).description().contains("ic_dialog_email"));
    }

    @Test
    public void sweepsFromTheUsedShareAndFinishesOnEachDrawAfterwards() throws InterruptedException {
        HACRingBorderFrames frames = frames(1000, 600);
        // 400 of 1000 used gives 0.4 x 360 = 144 degrees.
        assertEquals(144, Drawn.draw(frames).tailAngle(), 5);
        Thread.sleep(200);
        // 200 ms on, at least 600 is used, which is 216 degrees.
        assertTrue(Drawn.draw(frames).tailAngle() > 180);
        assertEquals(0, finished.calls.get());

        Thread.sleep(700);
        // 900 ms on, the 600 ms left have passed, and each draw after that calls back once, hence
        // 2.
        Drawn.draw(frames);
        Drawn.draw(frames);
        assertEquals(2, finished.calls.get());
    }

    @Test
    public void stopShowsAnEmptySectorAfterRestartOrANearlyFullOneBefore() {
        HACRingBorderFrames after = frames(2000, 1500);
        after.setShowPauseAfterRestart(true);
        after.stopAnimation();
        Drawn canvas = Drawn.draw(after);
        // A stop after restart hides the tail and shows the first message.
        assertEquals(-1, canvas.tailAngle(), 0);
        assertTrue(canvas.description().contains("ic_dialog_info"));

        HACRingBorderFrames before = frames(2000, 1500);
        before.setShowPauseBeforeRestart(true);
        before.stopAnimation();
        canvas = Drawn.draw(before);
        // A stop before restart turns the tail to 359.9 and shows the third message, even with no
        // time left, and never calls back.
        assertEquals(359.9, canvas.tailAngle(), 0.01);
        assertTrue(canvas.description().contains("ic_dialog_email"));

        HACRingBorderFrames done = frames(2000, 0);
        done.setShowPauseBeforeRestart(true);
        done.stopAnimation();
        assertEquals(359.9, Drawn.draw(done).tailAngle(), 0.01);
        assertEquals(0, finished.calls.get());
    }
}
