package com.jalderix.nitro.inappbrowsernitro

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.margelo.nitro.core.HybridObject
import com.margelo.nitro.core.Promise

/**
 * A Kotlin class representing the InappbrowserNitro HybridObject.
 * Implement this abstract class to create Kotlin-based instances of InappbrowserNitro.
 *
 * When implementing this class, don't forget to make it a `Keep`able class, as it will be
 * accessed from C++ unknowingly, and ProGuard (or R8) can try to strip it out.
 */
@DoNotStrip
@Keep
@Suppress(
  "KotlinJniMissingFunction", "unused",
  "RedundantSuppression", "RedundantUnitReturnType"
)
abstract class HybridInappbrowserNitroSpec: HybridObject() {
  protected companion object {
    protected const val TAG = "HybridInappbrowserNitroSpec"
  }

  /**
   * Set by initHybrid as the field initializer, before init runs, so the base class receives
   * native state during construction.
   */
  @DoNotStrip
  private var mHybridData: HybridData = initHybrid()

  init {
    super.updateNative(mHybridData)
  }

  override fun updateNative(hybridData: HybridData) {
    // Stored before forwarding, so this field and the base class refer to the same HybridData.
    mHybridData = hybridData
    super.updateNative(hybridData)
  }

  // Default implementation of `HybridObject.toString()`
  override fun toString(): String {
    return "[HybridObject InappbrowserNitro]"
  }

  // Methods
  @DoNotStrip
  @Keep
  abstract fun isAvailable(): Promise<Boolean>
  @DoNotStrip
  @Keep
  abstract fun open(url: String, options: InAppBrowserOptions): Promise<InAppBrowserResult>
  @DoNotStrip
  @Keep
  abstract fun close(): Promise<Unit>
  @DoNotStrip
  @Keep
  abstract fun openAuth(url: String, redirectUrl: String, options: InAppBrowserOptions): Promise<InAppBrowserAuthResult>
  @DoNotStrip
  @Keep
  abstract fun closeAuth(): Promise<Unit>

  /**
   * Implemented natively; calling it before the library is loaded throws UnsatisfiedLinkError.
   */
  private external fun initHybrid(): HybridData
}
