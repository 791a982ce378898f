/*
 * Groups a base colour string with light, dark and high-contrast variants, any of which may be
 * null; native code creates instances through the private companion factory.
 */
package com.jalderix.nitro.inappbrowsernitro

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import kotlin.jvm.JvmStatic

data class DynamicColor(
  val base: String?,
  val light: String?,
  val dark: String?,
  val highContrast: String?
) {
  private companion object {
    // Constructor called from C++
    @DoNotStrip
    @Keep
    @JvmStatic
    private fun fromCpp(base: String?, light: String?, dark: String?, highContrast: String?): DynamicColor {
      return DynamicColor(base, light, dark, highContrast)
    }
  }
}
