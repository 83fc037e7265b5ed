/*
 * Checks that ThreadPool runs at most POOL_SIZE jobs at once and hands a freed slot to waiting
 * jobs in the order they were enqueued. Seven jobs are queued, and the first POOL_SIZE of them
 * block on their own latches, so the rest can start only once a latch is released.
 */
package com.calverel.android.sermons.Threads;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThreadPoolTest {

    @Test
    public void atMostPoolSizeRunAndTheRestStartInOrder() throws Exception {
        final CountDownLatch[] release = new CountDownLatch[ThreadPool.POOL_SIZE];
        for (int i = 0; i < release.length; i++) {
            release[i] = new CountDownLatch(1);
        }
        final CountDownLatch done = new CountDownLatch(7);
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger most = new AtomicInteger();
        final List<Integer> started = Collections.synchronizedList(new ArrayList<Integer>());
        for (int i = 0; i < 7; i++) {
            final int n = i;
            ThreadPool.Enqueue(new Runnable() {
                public void run() {
                    started.add(n);
                    // Records the highest number of jobs seen running at the same moment.
                    most.accumulateAndGet(running.incrementAndGet(), Math::max);
                    try {
                        // The first four wait to be released; the others must wait for a free slot.
                        if (n < ThreadPool.POOL_SIZE) {
                            release[n].await();
                        }
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    } finally {
                        running.decrementAndGet();
                        done.countDown();
                    }
                }
            });
        }
        // Gives the pool time to start every job it is going to start before any slot is freed.
        Thread.sleep(200);
        assertEquals(ThreadPool.POOL_SIZE, started.size());
        // One slot freed: the waiting ones take it in turn, in the order they came.
        release[0].countDown();
        for (int i = 0; i < 100 && started.size() < 7; i++) {
            Thread.sleep(20);
        }
        // Indices 4 to 6 of the start list hold the late jobs only when four jobs started first;
        // jobs 4, 5 and 6 do not block, so they pass through the single freed slot one after
        // another.
        assertEquals("[4, 5, 6]", started.subList(4, 7).toString());
        for (CountDownLatch latch : release) {
            latch.countDown();
        }
        done.await(5, TimeUnit.SECONDS);
        // A peak equal to POOL_SIZE shows the pool filled up but never went past its limit.
        assertEquals(ThreadPool.POOL_SIZE, most.get());
    }
}
