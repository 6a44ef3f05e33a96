/*
 * Runs one background thread that, about every 50 ms, moves each registered WatchView to the
 * current time and redraws the views that report a change. The views list is guarded by its own
 * lock, so adding, removing or reinitialising a view never overlaps an update pass.
 */
package de.brarevia.qrwatch;

import java.util.Vector;

public class WatchEngine
{
  private EngineThread thread;

  private Vector<WatchView> views = new Vector<WatchView>();

  public void start()
  {
    thread = new EngineThread();
    thread.start();
  }

  public void stop()
  {
    // start must have been called first; end blocks until the loop has exited.
    thread.end();
    thread = null;
  }

  public void addView(WatchView view)
  {
    synchronized (views)
    {
      // Each view is initialised and drawn once before it joins the list, so it shows the time
      // before its first change.
      long now = System.currentTimeMillis();
      view.initPhysics(now);
      view.doDraw();
      views.add(view);
    }
  }

  public void removeView(WatchView view)
  {
    synchronized (views)
    {
      views.remove(view);
    }
  }

  public void initPhysics(WatchView view)
  {
    synchronized (views)
    {
      long now = System.currentTimeMillis();
      view.initPhysics(now);
    }
  }

  class EngineThread extends Thread
  {
    private volatile boolean goAhead = true;

    public void run()
    {
      while (goAhead)
      {
        synchronized (views)
        {
          long now = System.currentTimeMillis();

          for (WatchView view : views)
          {
            if (view.updatePhysics(now))
            {
              view.doDraw();
            }
          }
        }
        
        try
        {
          Thread.sleep(50);
        }
        catch (InterruptedException e)
        {
        }
      }
    }

    public void end()
    {
      // The loop notices the cleared flag after its current pass and sleep at most; join then
      // waits for it, retrying if interrupted.
      goAhead = false;

      boolean retry = true;

      while (retry)
      {
        try
        {
          join();
          retry = false;
        }
        catch (InterruptedException e)
        {
        }
      }
    }
  }
}
