/*
 * Three ways a browser session can end, each with a fixed Int code.
 */
package com.jalderix.nitro.inappbrowsernitro

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
enum class BrowserResultType(val value: Int) {
  CANCEL(0),
  DISMISS(1),
  SUCCESS(2)
}
