// Stand-in for React Native's ReactHost: what the activity tells the host that runs the app.
package com.facebook.react

import android.app.Activity
import android.content.Intent

interface ReactHost {
  fun onHostResume(activity: Activity)

  fun onHostDestroy(activity: Activity)

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}
