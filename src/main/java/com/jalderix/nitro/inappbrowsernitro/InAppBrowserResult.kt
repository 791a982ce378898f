/*
 * Describes how a browser session ended with a required result type and an optional url and
 * message, in the same shape as the authentication result.
 */
package com.jalderix.nitro.inappbrowsernitro

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import kotlin.jvm.JvmStatic

data class InAppBrowserResult(
  val type: BrowserResultType,
  val url: String?,
  val message: String?
) {
  private companion object {
    // Constructor called from C++
    @DoNotStrip
    @Keep
    @JvmStatic
    private fun fromCpp(type: BrowserResultType, url: String?, message: String?): InAppBrowserResult {
      return InAppBrowserResult(type, url, message)
    }
  }
}
