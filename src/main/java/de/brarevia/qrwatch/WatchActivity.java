/*
 * Shows a WatchView as the activity's whole content and runs a single WatchEngine only between
 * resume and pause, handing that engine out through getEngine.
 */
package de.brarevia.qrwatch;

import android.app.Activity;
import android.os.Bundle;

public class WatchActivity extends Activity
{
  /**
   * Created once per activity and started again on each resume.
   */
  private WatchEngine engine = new WatchEngine();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(new WatchView(this));
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // The engine thread runs only while the face is in front.
    engine.start();
  }

  @Override
  protected void onPause()
  {
    engine.stop();
    super.onPause();
  }

  public WatchEngine getEngine()
  {
    return engine;
  }
}
