/*
 * Three colour scheme choices, each tied to a fixed Int from 0 to 2.
 */
package com.jalderix.nitro.inappbrowsernitro

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
enum class BrowserColorScheme(val value: Int) {
  LIGHT(0),
  DARK(1),
  SYSTEM(2)
}
