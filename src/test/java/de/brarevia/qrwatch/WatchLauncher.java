package de.brarevia.qrwatch;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the app as Android does, lets the watch run for about three seconds and writes the
 * frame that the display shows to target/watch.png: mvn -q test -Dtest=WatchLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchLauncher
{
  @Test
  public void run() throws Exception
  {
    ActivityController<WatchActivity> controller = Robolectric.buildActivity(WatchActivity.class)
        .setup();
    ViewGroup content = controller.get().findViewById(android.R.id.content);
    ShadowDisplaySurface display = Shadow.extract(content.getChildAt(0));

    // Three seconds lets the engine post several frames before one is written.
    Thread.sleep(3000);

    File file = new File("target/watch.png");
    try (OutputStream out = new FileOutputStream(file))
    {
      // This throws if no frame was ever posted, as getShownFrame then gives null.
      display.getShownFrame().compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println(file.getAbsolutePath());

    // Pausing stops the engine thread before the runner moves on.
    controller.pause().stop().destroy();
  }
}
