/*
 * Reports how an authentication session ended: a required BrowserResultType plus an optional url
 * and message, built by native code through the companion factory without changing any field.
 */
package com.jalderix.nitro.inappbrowsernitro

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import kotlin.jvm.JvmStatic

data class InAppBrowserAuthResult(
  val type: BrowserResultType,
  val url: String?,
  val message: String?
) {
  private companion object {
    // Constructor called from C++
    @DoNotStrip
    @Keep
    @JvmStatic
    private fun fromCpp(type: BrowserResultType, url: String?, message: String?): InAppBrowserAuthResult {
      return InAppBrowserAuthResult(type, url, message)
    }
  }
}
