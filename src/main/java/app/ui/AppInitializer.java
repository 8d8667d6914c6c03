package app.ui;

import app.icons.InstalledAppsLoader;

public final class AppInitializer implements Runnable
{
  /**
   * A shared stateless instance. run() only starts the installed-apps load with fixed flags.
   */
  public static final AppInitializer INSTANCE = new AppInitializer();

  @Override
  public final void run()
  {
    // Trigger loading of the installed apps
    InstalledAppsLoader.getApps(true, false);
  }
}
