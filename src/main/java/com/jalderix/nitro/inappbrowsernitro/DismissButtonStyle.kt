/*
 * Three dismiss button labels, each tied to a fixed Int from 0 to 2.
 */
package com.jalderix.nitro.inappbrowsernitro

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
enum class DismissButtonStyle(val value: Int) {
  CANCEL(0),
  DONE(1),
  CLOSE(2)
}
