package de.brarevia.qrwatch;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the device's display under Robolectric: a shadow of SurfaceView whose holder draws
 * into a 240x240 bitmap and shows a copy of each posted frame. The surface is created when the
 * view is attached to its window and destroyed when it is detached, as on the device.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowView
{
  private static final int SIZE = 240;

  private final List<SurfaceHolder.Callback> callbacks = new ArrayList<SurfaceHolder.Callback>();
  private final Bitmap buffer = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
  private final SurfaceHolder holder = new DisplayHolder();

  private Bitmap shownFrame;
  private int framesShown;

  @Implementation
  protected SurfaceHolder getHolder()
  {
    return holder;
  }

  @Implementation
  protected void onAttachedToWindow()
  {
    // The real surface needs the system's compositor, so the display creates it instead.
    for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(callbacks))
    {
      callback.surfaceCreated(holder);
    }
  }

  @Implementation
  protected void onDetachedFromWindow()
  {
    for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(callbacks))
    {
      callback.surfaceDestroyed(holder);
    }
    reflector(SurfaceViewReflector.class, realView).onDetachedFromWindow();
  }

  /** A copy of the last frame posted, or null before the first. */
  public synchronized Bitmap getShownFrame()
  {
    return shownFrame;
  }

  public synchronized int getFramesShown()
  {
    return framesShown;
  }

  private synchronized void show(Bitmap frame)
  {
    shownFrame = frame;
    framesShown++;
  }

  @ForType(SurfaceView.class)
  interface SurfaceViewReflector
  {
    @Direct
    void onDetachedFromWindow();
  }

  private class DisplayHolder implements SurfaceHolder
  {
    public void addCallback(Callback callback)
    {
      callbacks.add(callback);
    }

    public void removeCallback(Callback callback)
    {
      callbacks.remove(callback);
    }

    public boolean isCreating()
    {
      return false;
    }

    public void setType(int type)
    {
    }

    public void setFixedSize(int width, int height)
    {
    }

    public void setSizeFromLayout()
    {
    }

    public void setFormat(int format)
    {
    }

    public void setKeepScreenOn(boolean screenOn)
    {
    }

    public Canvas lockCanvas()
    {
      // Always a canvas here, even with no surface; Android's lockCanvas gives null then.
      return new Canvas(buffer);
    }

    public Canvas lockCanvas(Rect dirty)
    {
      return lockCanvas();
    }

    public void unlockCanvasAndPost(Canvas canvas)
    {
      // The copy is what the screen shows, so a reader never sees a half-drawn frame.
      show(buffer.copy(Bitmap.Config.ARGB_8888, false));
    }

    public Rect getSurfaceFrame()
    {
      return new Rect(0, 0, SIZE, SIZE);
    }

    public Surface getSurface()
    {
      // Null here, unlike Android, which gives the holder's Surface.
      return null;
    }
  }
}
