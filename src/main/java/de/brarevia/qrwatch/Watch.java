/*
 * Base for drawable watch faces, holding a calendar that initPhysics and updatePhysics set to the
 * engine's timestamp; subclasses add drawing, change reporting and touch handling.
 */
package de.brarevia.qrwatch;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.Calendar;

public abstract class Watch
{
  protected Calendar calendar = Calendar.getInstance();
  
  protected abstract void doDraw(Canvas canvas);
  
  public void initPhysics(long now)
  {
    calendar.setTimeInMillis(now);
  }

  public boolean updatePhysics(long now)
  {
    calendar.setTimeInMillis(now);
    return false;
  }
  
  protected boolean onTouchEvent(MotionEvent event)
  {
    return false;
  }
}
