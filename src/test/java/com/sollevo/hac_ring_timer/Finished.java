/*
 * Counts finishing callbacks from the border timer, border frames and stopwatch in an
 * AtomicInteger that tests read after drawing. hasReset always answers false.
 */
package com.sollevo.hac_ring_timer;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the calls that a view makes when its time is up. */
class Finished implements HACRingBorderTimer.AtFinishingTask, HACRingBorderFrames.AtFinishingTask,
        HACSimpleStopwatch.AtFinishingTask {
    final AtomicInteger calls = new AtomicInteger();

    @Override
    public void setAtFinishingTime() {
        calls.incrementAndGet();
    }

    @Override
    public boolean hasReset() {
        return false;
    }
}
