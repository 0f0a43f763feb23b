// Stand-in for React Native's ReactActivityDelegate: it builds the react host on first use and
// passes the activity's lifecycle and results to it. No JavaScript component is rendered.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
  private val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) = reactHost.onHostResume(activity)

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onDestroy() = reactHost.onHostDestroy(activity)

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    reactHost.onActivityResult(activity, requestCode, resultCode, data)
}
