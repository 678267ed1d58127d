// Stand-in for React Native's ReactHost: holds what it was built from; no JavaScript runs here.
package com.facebook.react

import android.content.Context

class ReactHost(val context: Context, val packages: List<Any>)
