package de.brarevia.qrwatch;

public final class R
{
  public static final class attr
  {
    public static final int buttonBarButtonStyle = 0x7f010001;
    public static final int buttonBarStyle = 0x7f010000;
  }

  public static final class color
  {
    public static final int black_overlay = 0x7f030000;
  }

  public static final class drawable
  {
    public static final int ic_launcher = 0x7f020000;
  }

  public static final class string
  {
    public static final int app_name = 0x7f040000;
    public static final int dummy_button = 0x7f040001;
    public static final int dummy_content = 0x7f040002;
  }

  public static final class style
  {
    public static final int AppBaseTheme = 0x7f050000;
    public static final int AppTheme = 0x7f050001;
    public static final int ButtonBar = 0x7f050003;
    public static final int ButtonBarButton = 0x7f050004;
    public static final int FullscreenTheme = 0x7f050002;
  }

  public static final class styleable
  {
    public static final int[] ButtonBarContainerTheme =
    {
        0x7f010000, 0x7f010001
    };
    public static final int ButtonBarContainerTheme_buttonBarButtonStyle = 1;
    public static final int ButtonBarContainerTheme_buttonBarStyle = 0;
  }
}
