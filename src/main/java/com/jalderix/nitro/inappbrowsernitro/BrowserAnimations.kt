/*
 * Holds four optional animation names, one for each start/end and enter/exit pairing; native code
 * builds instances through the private companion factory.
 */
package com.jalderix.nitro.inappbrowsernitro

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import kotlin.jvm.JvmStatic

data class BrowserAnimations(
  val startEnter: String?,
  val startExit: String?,
  val endEnter: String?,
  val endExit: String?
) {
  private companion object {
    // Constructor called from C++
    @DoNotStrip
    @Keep
    @JvmStatic
    private fun fromCpp(startEnter: String?, startExit: String?, endEnter: String?, endExit: String?): BrowserAnimations {
      // Arguments are passed positionally, so this order must match the primary constructor.
      return BrowserAnimations(startEnter, startExit, endEnter, endExit)
    }
  }
}
