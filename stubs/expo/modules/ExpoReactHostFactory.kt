// Stand-in for Expo's ExpoReactHostFactory: builds the React host from the package list.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<Any>): ReactHost =
    ReactHost(context, packageList)
}
