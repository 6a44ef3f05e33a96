/*
 * Robolectric tests that launch WatchActivity and inspect the frames its WatchView posts to the
 * ShadowDisplaySurface: they read module colours, count red pixels in a fixed band and decode the
 * QR code with ZXing back to a timestamp. Each test starts from launch, which stores the
 * controller, content, view and shadow, and ends in close. Frame checks poll through await, and
 * decodesAfter leaves the last decoded time in the decoded field.
 */
package de.brarevia.qrwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchActivityTest
{
  /**
   * Exact colour values, compared with assertEquals, so a shade off in any channel fails.
   */
  private static final int BLUE = Color.rgb(0, 0, 191);
  private static final int GREEN = Color.rgb(0, 127, 0);

  private ActivityController<WatchActivity> controller;
  private ViewGroup content;
  private WatchView view;
  private ShadowDisplaySurface display;
  private long launched;
  private long decoded;

  @Before
  public void launch()
  {
    // Rounded down to the whole second because the code's text carries only seconds: 12345678901
    // becomes 12345678000, so a time decoded from the launch second still passes decoded >=
    // launched.
    launched = System.currentTimeMillis() / 1000 * 1000;
    // setup runs the activity through resume and makes it visible, which attaches the view and so
    // makes the shadow create its surface.
    controller = Robolectric.buildActivity(WatchActivity.class).setup();
    content = controller.get().findViewById(android.R.id.content);
    view = (WatchView) content.getChildAt(0);
    // The shadow is found because ShadowDisplaySurface implements SurfaceView, which WatchView is
    // cast to here.
    display = Shadow.extract(view);
  }

  @After
  public void close()
  {
    // Pausing first stops the engine, so no frames are drawn while the activity is torn down.
    controller.pause().stop().destroy();
  }

  @Test
  public void launchShowsTheCurrentTimeAsColouredCode()
  {
    Bitmap frame = display.getShownFrame();
    assertNotNull("a frame right after setup", frame);

    // Finder and alignment patterns are blue; the timing pattern on row 6 has the data's green.
    assertEquals(BLUE, module(frame, 0, 0));
    assertEquals(BLUE, module(frame, 18, 18));
    assertEquals(GREEN, module(frame, 8, 6));

    // Pixel (18, 107) lies inside the band that redPixelsInBand scans, so the band is white behind
    // red text.
    assertEquals(Color.WHITE, frame.getPixel(18, 107));
    assertTrue(redPixelsInBand(frame) > 100);

    await(() -> decodesAfter(0));
    assertTrue(decoded >= launched && decoded <= System.currentTimeMillis());
  }

  @Test
  public void codeFollowsTheClockOnceASecond()
  {
    long start = System.currentTimeMillis();
    int framesBefore = display.getFramesShown();
    await(() -> decodesAfter(0));
    long first = decoded;

    // Times are whole seconds, so first + 1999 needs a decoded time at least two seconds after the
    // first.
    await(() -> decodesAfter(first + 1999));

    long seconds = (System.currentTimeMillis() - start) / 1000;
    int frames = display.getFramesShown() - framesBefore;
    // Roughly one frame a second, with two frames of slack: 3 s elapsed allows at most 5 frames.
    assertTrue(frames + " frames in " + seconds + " s", frames <= seconds + 2);
  }

  @Test
  public void tapTogglesTheText()
  {
    // A move is not consumed and leaves the band showing.
    assertFalse(view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE)));
    awaitNextFrame();
    assertTrue(redPixelsInBand(display.getShownFrame()) > 0);

    // The down is consumed but the band stays; only the up toggles it.
    assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN)));
    awaitNextFrame();
    assertTrue(redPixelsInBand(display.getShownFrame()) > 0);

    assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP)));
    await(() -> redPixelsInBand(display.getShownFrame()) == 0);
    // The timing pattern shows again where the band was.
    assertEquals(GREEN, module(display.getShownFrame(), 6, 12));

    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
    await(() -> redPixelsInBand(display.getShownFrame()) > 0);
    assertEquals(Color.WHITE, display.getShownFrame().getPixel(18, 107));
  }

  @Test
  public void framesStopWhilePausedAndOnceOffTheWindow() throws Exception
  {
    controller.pause();
    int paused = display.getFramesShown();
    sleepPastNextSecond();
    assertEquals(paused, display.getFramesShown());

    // A pause straight after a resume stops the engine before its thread has begun to run.
    WatchEngine engine = controller.get().getEngine();
    // A separate thread so a stop that never returns fails the join below instead of hanging the
    // test.
    Thread resumeAndPause = new Thread(() ->
    {
      engine.start();
      engine.stop();
    });
    // As a daemon a hung thread cannot keep the JVM alive after the test.
    resumeAndPause.setDaemon(true);
    resumeAndPause.start();
    resumeAndPause.join(8000);
    assertFalse("stop hangs", resumeAndPause.isAlive());

    controller.resume();
    awaitNextFrame();

    // Removing the view detaches it, so the shadow destroys the surface while the activity is
    // still resumed.
    content.removeView(view);
    int removed = display.getFramesShown();
    sleepPastNextSecond();
    assertEquals(removed, display.getFramesShown());
  }

  // The colour at the centre of module (x, y): modules are 9 pixels wide from pixel 7 on.
  private static int module(Bitmap frame, int x, int y)
  {
    // Module (18, 18) gives pixel 7 + 162 + 4 = 173 on both axes.
    return frame.getPixel(7 + 9 * x + 4, 7 + 9 * y + 4);
  }

  private static int redPixelsInBand(Bitmap frame)
  {
    int count = 0;
    // Rows 106 to 123 and columns 16 to 223: 18 by 208, or 3744 pixels.
    for (int y = 106; y < 124; y++)
    {
      for (int x = 16; x < 224; x++)
      {
        if (frame.getPixel(x, y) == Color.RED)
        {
          count++;
        }
      }
    }
    return count;
  }

  // The band hides about a fifth of the codes from a reader, so tests wait for a shown frame that
  // decodes.
  private boolean decodesAfter(long time)
  {
    // Kept in the field even when -1, so callers can read the time after the wait.
    decoded = decodedTime(display.getShownFrame());
    return decoded > time;
  }

  // The time that the frame's code gives, or -1 where it does not decode.
  private static long decodedTime(Bitmap frame)
  {
    int[] pixels = new int[frame.getWidth() * frame.getHeight()];
    frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
    String text;
    try
    {
      // PURE_BARCODE tells the reader the image holds only the code, so it reads the modules
      // without searching for it.
      text = new QRCodeReader().decode(
          new BinaryBitmap(new HybridBinarizer(
              new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), pixels))),
          Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
    catch (ReaderException e)
    {
      return -1;
    }
    // The text is read as day, month, year and time to the second in the JVM's default zone.
    return LocalDateTime.parse(text, DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"))
        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  private static MotionEvent touch(int action)
  {
    long now = SystemClock.uptimeMillis();
    // The centre of the 240 by 240 frame, with no meta state.
    return MotionEvent.obtain(now, now, action, 120, 120, 0);
  }

  private void awaitNextFrame()
  {
    int frames = display.getFramesShown();
    await(() -> display.getFramesShown() > frames);
  }

  // Waits until a running engine would have drawn the next second's frame.
  private static void sleepPastNextSecond() throws InterruptedException
  {
    long now = System.currentTimeMillis();
    // With now % 1000 at 700 this sleeps 600 ms, ending 300 ms into the next second.
    Thread.sleep(1000 - now % 1000 + 300);
  }

  private static void await(BooleanSupplier condition)
  {
    // Polls every 20 ms for up to 8 s before failing with "timed out".
    long deadline = System.currentTimeMillis() + 8000;
    while (!condition.getAsBoolean())
    {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      try
      {
        Thread.sleep(20);
      }
      catch (InterruptedException e)
      {
        // BooleanSupplier polling cannot throw the checked exception, so it fails the test
        // instead.
        throw new AssertionError(e);
      }
    }
  }
}
