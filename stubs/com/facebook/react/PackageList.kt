// Stand-in for the autolinked PackageList: no native modules are linked here, so it is empty.
package com.facebook.react

import android.app.Application

class PackageList(val application: Application) {
  val packages: List<Any> = emptyList()
}
