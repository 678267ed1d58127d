// Stand-in for React Native's ReactActivityDelegate: on create it takes the React host from the
// application, which builds MainApplication's host on first use.
package com.facebook.react

import android.os.Bundle

open class ReactActivityDelegate(val activity: ReactActivity, open val mainComponentName: String?) {
  var reactHost: ReactHost? = null
    private set

  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost = (activity.application as ReactApplication).reactHost
  }
}
