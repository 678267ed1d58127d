// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the release level and fabric flag.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel? = null

  @JvmStatic
  val fabricEnabled: Boolean = true
}
