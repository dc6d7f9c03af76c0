/*
 * Checks HACRingTimer, which runs on Timer threads. later() sleeps, runs what was posted to the
 * main looper, then draws through Drawn. Paths come in the order ring, canvas, sector, canvas, so
 * sweep(2) is how far the sector reaches. The checks cover texts with their paint sizes and
 * positions, drawn images, the start delay, and that stopAnimation halts updates and ends every
 * Timer thread. They also check that the TaskWatcher hears when no time is left.
 */
package com.sollevo.hac_ring_timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HACRingTimerTest {
    /**
     * Three distinct colours let pathColors tell the ring, canvas and sector paths apart.
     */
    static final int RING = 0xFF00AA00, CANVAS = 0xFFFFFFFF, SECTOR = 0xFFCC0000;

    static HACRingTimer ring() {
        HACRingTimer timer = new HACRingTimer(RuntimeEnvironment.getApplication());
        timer.setPctOutterRadius(90);
        timer.setPctInnerRadius(70);
        timer.setPctFancyImageBox(20);
        timer.setRingColor(RING);
        timer.setCanvasColor(CANVAS);
        timer.setSectorColor(SECTOR);
        return timer;
    }

    static Drawn later(HACRingTimer timer, long millis) throws InterruptedException {
        Thread.sleep(millis);
        // Idle runs anything posted to the main looper during the sleep before the view is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        return Drawn.draw(timer);
    }

    @Test
    public void drawsRingSectorLinesAndImages() {
        HACRingTimer timer = ring();
        timer.setTextLine1("Ready");
        timer.setPctFontLine1(20);
        timer.setLineColor1(0xFF0000FF);
        timer.setPctLine1FromCenter(20);
        timer.setPctFontLine2(30);
        timer.setLineColor2(0xFF00FFFF);
        timer.setPctLine2FromCenter(-20);
        timer.setTime(30);
        // The sector is set directly here, which should read as sweep(2) of 90.
        timer.setTimeSector(90);
        timer.setFancyTopImage(android.R.drawable.star_big_on);
        timer.setFancyBottomImage(android.R.drawable.star_big_off);
        timer.setFancyLeftImage(android.R.drawable.star_on);
        timer.setFancyRightImage(android.R.drawable.star_off);
        timer.setFancyBackgroundImage(android.R.drawable.presence_online);

        Drawn canvas = Drawn.draw(timer);

        // The canvas colour is drawn twice, once after the ring and once after the sector.
        assertEquals(Arrays.toString(new int[] {RING, CANVAS, SECTOR, CANVAS}), canvas.pathColors());
        assertEquals(90, canvas.sweep(2), 1);
        assertEquals(Arrays.asList("Ready", "0:29"), canvas.texts());
        assertEquals(0xFF0000FF, canvas.textPaints.get(0).getColor());
        assertEquals(30, canvas.textPaints.get(0).getTextSize(), 0.01);
        assertEquals(120, shadowOf(canvas).getDrawnTextEvent(0).y, 0.01);
        assertEquals(0xFF00FFFF, canvas.textPaints.get(1).getColor());
        assertEquals(45, canvas.textPaints.get(1).getTextSize(), 0.01);
        assertEquals(180, shadowOf(canvas).getDrawnTextEvent(1).y, 0.01);
        for (String image : new String[] {"star_big_on", "star_big_off", "star_on", "star_off", "presence_online"}) {
            assertTrue(image, canvas.description().contains("drawable/" + image + " "));
        }
        assertEquals("300x300", Drawn.wrapped(ring()));
    }

    @Test
    public void nullLineAndNoTimeDrawAsEmptyAndZeroWithoutImages() {
        HACRingTimer timer = ring();
        timer.setTime(0);

        Drawn canvas = Drawn.draw(timer);

        assertEquals(Arrays.asList("", "0:00"), canvas.texts());
        // With no image set, no bitmap entry appears in the description.
        assertFalse(canvas.description().contains("Bitmap for resource"));
    }

    @Test
    public void drawsTimerTextAndSecondLineOnlyWhenSet() {
        HACRingTimer timer = ring();
        timer.setTextColor(0xFFAA00AA);
        timer.setPctFontTimerText(40);
        timer.setPctFontSecondLine(10);
        timer.setTimerText("1:30");
        timer.setSecondLine("left");

        Drawn canvas = Drawn.draw(timer);
        assertEquals(Arrays.asList("", "", "1:30", "left"), canvas.texts());
        assertEquals(0xFFAA00AA, canvas.textPaints.get(2).getColor());
        assertEquals(60, canvas.textPaints.get(2).getTextSize(), 0.01);
        assertEquals(0xFFAA00AA, canvas.textPaints.get(3).getColor());
        assertEquals(15, canvas.textPaints.get(3).getTextSize(), 0.01);

        timer.setTimerText(null);
        // Each of the two extra texts is skipped while it is null.
        assertEquals(Arrays.asList("", "", "left"), Drawn.draw(timer).texts());
        timer.setTimerText("1:30");
        timer.setSecondLine(null);
        assertEquals(Arrays.asList("", "", "1:30"), Drawn.draw(timer).texts());
    }

    @Test
    public void sweepsFromTheUsedShareAndCountsDownFromStartTime() throws InterruptedException {
        HACRingTimer timer = ring();
        timer.setTime(60);
        // 15 of 60 seconds used gives 90 degrees, checked as 91 within 2, and 0:45 on the time
        // line.
        timer.setStartTime(45);
        timer.startAnimation();

        Drawn first = later(timer, 200);
        assertEquals(91, first.sweep(2), 2);
        assertEquals("0:45", first.texts().get(1));
        assertTrue(later(timer, 300).sweep(2) > first.sweep(2));
        timer.stopAnimation();
    }

    @Test
    public void delayHoldsTheFirstTickAndThePastEndClearsTheSector() throws InterruptedException {
        HACRingTimer timer = ring();
        timer.setTime(2);
        timer.setStartTime(1);
        // The 400 ms delay holds back the first tick.
        timer.setDelay(400);
        timer.setPeriod(1);
        timer.startAnimation();

        // At 200 ms the first tick has not come, so there is no sector.
        assertEquals(0, later(timer, 200).sweep(2), 0.5);
        // At 1700 ms the count is past its end: the sector is cleared and the time shows 0:00.
        Drawn past = later(timer, 1500);
        assertEquals(0, past.sweep(2), 0.5);
        assertEquals("0:00", past.texts().get(1));
        timer.stopAnimation();
    }

    /** Waits up to a second for each Timer thread started since `before` to end; true if all did. */
    static boolean timersEnded(Set<Thread> before) throws InterruptedException {
        // java.util.Timer names its threads Timer-N. Only threads missing from the snapshot count,
        // and each gets up to a second to end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && !before.contains(thread)) {
                thread.join(1000);
                if (thread.isAlive()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void stopAnimationKeepsFurtherUpdatesAwayAndEndsEveryTimer() throws InterruptedException {
        // The snapshot keeps Timer threads from other tests out of the check.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        HACRingTimer timer = ring();
        timer.setTime(60);
        timer.setStartTime(45);
        timer.startAnimation();
        later(timer, 100);
        // This is a second start while running, and the stop below must still end every Timer
        // thread started since the snapshot.
        timer.startAnimation();
        later(timer, 100);

        timer.stopAnimation();
        float stopped = later(timer, 0).sweep(2);

        // 200 ms after the stop, the sector has not moved.
        assertEquals(stopped, later(timer, 200).sweep(2), 0.01);
        assertTrue(timersEnded(before));
    }

    /** Gives the timer a watcher that answers hasReset with `reset` and counts its calls down. */
    static CountDownLatch watch(HACRingTimer timer, boolean reset) {
        CountDownLatch finished = new CountDownLatch(1);
        // The latch drops to zero on the first finishing call, which the test awaits.
        timer.setTaskWatcher(new HACRingTimer.TaskWatcher() {
            @Override
            public void setAtFinishingTime() {
                finished.countDown();
            }

            @Override
            public boolean hasReset() {
                return reset;
            }
        });
        return finished;
    }

    @Test
    public void watcherHearsWhenNoTimeIsLeftWhetherOrNotItHasResetAndWhenTheCountEnds()
            throws InterruptedException {
        for (boolean reset : new boolean[] {true, false}) {
            HACRingTimer timer = ring();
            timer.setTime(60);
            // A start time of 0 leaves no time from the outset, so the watcher must hear within 2
            // s whether hasReset answers true or false.
            timer.setStartTime(0);
            CountDownLatch finished = watch(timer, reset);

            timer.startAnimation();

            assertTrue("hasReset " + reset, finished.await(2, TimeUnit.SECONDS));
        }

        Set<Thread> before = Thread.getAllStackTraces().keySet();
        HACRingTimer timer = ring();
        timer.setTime(60);
        // A start time of 1 runs out within seconds. After the call, every Timer thread started
        // since the snapshot must end.
        timer.setStartTime(1);
        CountDownLatch finished = watch(timer, false);
        timer.startAnimation();
        assertTrue(finished.await(3, TimeUnit.SECONDS));
        assertTrue(timersEnded(before));
    }
}
