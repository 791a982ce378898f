/*
 * Pairs a non-null width and height as doubles for form sheet content; values pass through
 * unchanged, and no bounds are enforced here.
 */
package com.jalderix.nitro.inappbrowsernitro

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import kotlin.jvm.JvmStatic

data class FormSheetContentSize(
  val width: Double,
  val height: Double
) {
  private companion object {
    // Constructor called from C++
    @DoNotStrip
    @Keep
    @JvmStatic
    private fun fromCpp(width: Double, height: Double): FormSheetContentSize {
      return FormSheetContentSize(width, height)
    }
  }
}
