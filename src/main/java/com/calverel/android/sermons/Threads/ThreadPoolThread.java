package com.calverel.android.sermons.Threads;

/**
 * A pool thread: runs its Runnable, then always reports back to ThreadPool so that waiting work
 * can start.
 */
public class ThreadPoolThread extends Thread
{
  public ThreadPoolThread(Runnable runnable)
  {
    super(runnable);
  }

  @Override
  public void run()
  {
    try
    {
      super.run();
    }
    finally
    {
      ThreadPool.ThreadComplete(this);
    }
  }
}
