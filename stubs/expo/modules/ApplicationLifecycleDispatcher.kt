// Stand-in for Expo's ApplicationLifecycleDispatcher. It would pass the application's lifecycle
// to the packages' lifecycle listeners; no package of this project has one.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic fun onApplicationCreate(application: Application) = Unit

  @JvmStatic fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
