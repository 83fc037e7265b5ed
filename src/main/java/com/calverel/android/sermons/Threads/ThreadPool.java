/*
 * Caps running tasks at POOL_SIZE and holds the rest in a first-in, first-out queue. Enqueue wraps
 * a Runnable in a ThreadPoolThread and starts it at once if a slot is free, otherwise queues it.
 * ThreadComplete frees the slot and starts the oldest queued thread. Both static lists change only
 * under the shared lock, and a queued thread starts only when ThreadComplete runs.
 */
package com.calverel.android.sermons.Threads;

import java.util.Vector;

public class ThreadPool
{

  private static Vector<ThreadPoolThread> running = new Vector<ThreadPoolThread>();
  private static Vector<ThreadPoolThread> waiting = new Vector<ThreadPoolThread>();
  private static Object                   lock    = new Object();

  public static final int                 POOL_SIZE = 4; 

  public static ThreadPoolThread Enqueue(Runnable runnable)
  {

    ThreadPoolThread tpt = new ThreadPoolThread(runnable);

    try
    {
      synchronized (lock)
      {
        if (running.size() >= POOL_SIZE)
        {
          waiting.addElement(tpt);
        }
        else
        {
          running.addElement(tpt);
          tpt.start();
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("THREAD_POOL: Unable to enqueue item: " + e.toString());
      // Callers get null when enqueueing failed.
      tpt = null;
    }

    return tpt;
  }

  public static void ThreadComplete(ThreadPoolThread item)
  {
    try
    {
      synchronized (lock)
      {
        running.removeElement(item);

        if (waiting.size() > 0)
        {
          ThreadPoolThread tpt = waiting.elementAt(0);
          waiting.removeElementAt(0);
          running.addElement(tpt);
          tpt.start();
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("THREAD_POOL: Unable to dequeue item: " + e.toString());
    }
  }
}
