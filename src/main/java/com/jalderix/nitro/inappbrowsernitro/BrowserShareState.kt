/*
 * Three share settings, each mapped to a fixed Int from 0 to 2.
 */
package com.jalderix.nitro.inappbrowsernitro

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
enum class BrowserShareState(val value: Int) {
  DEFAULT(0),
  ON(1),
  OFF(2)
}
