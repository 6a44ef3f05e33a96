/*
 * Hosts a QrWatch on a SurfaceView and forwards the engine's time updates, draw requests and
 * touches to it. The view joins the engine owned by its WatchActivity when the surface is created
 * and leaves it when the surface is destroyed, so the engine draws only while a surface exists.
 */
package de.brarevia.qrwatch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

@SuppressLint("ViewConstructor")
public class WatchView extends SurfaceView implements SurfaceHolder.Callback
{
  private Watch watch;
  private SurfaceHolder holder;

  public WatchView(Context context)
  {
    super(context);

    watch = new QrWatch(null, null);

    holder = getHolder();
    holder.addCallback(this);
  }

  protected void initPhysics(long now)
  {
    watch.initPhysics(now);
  }

  protected boolean updatePhysics(long now)
  {
    return watch.updatePhysics(now);
  }

  private void doDraw(Canvas canvas)
  {
    // save and restore keep any canvas state changes made by the watch from leaking out.
    canvas.save();
    watch.doDraw(canvas);
    canvas.restore();
  }

  protected void doDraw()
  {
    Canvas canvas = null;

    try
    {
      canvas = holder.lockCanvas(null);
      doDraw(canvas);
    }
    finally
    {
      // The canvas is unlocked and posted only if it was obtained, even when drawing throws.
      if (canvas != null)
      {
        holder.unlockCanvasAndPost(canvas);
      }
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width,
      int height)
  {
  }

  public void surfaceCreated(SurfaceHolder holder)
  {
    ((WatchActivity) getContext()).getEngine().addView(this);
  }

  public void surfaceDestroyed(SurfaceHolder holder)
  {
    ((WatchActivity) getContext()).getEngine().removeView(this);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    return watch.onTouchEvent(event);
  }
}
