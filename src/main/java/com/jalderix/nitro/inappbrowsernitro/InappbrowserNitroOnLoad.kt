package com.jalderix.nitro.inappbrowsernitro

import android.util.Log
import kotlin.jvm.JvmStatic

class InappbrowserNitroOnLoad {
  companion object {
    private const val TAG = "InappbrowserNitroOnLoad"
    private var didLoad = false
    /**
     * Initializes the native part of "InappbrowserNitro".
     * This method is idempotent and can be called more than once.
     */
    @JvmStatic
    fun initializeNative() {
      // didLoad is set only after loadLibrary returns, so a failed load is retried on the next
      // call.
      if (didLoad) return
      try {
        Log.i(TAG, "Loading InappbrowserNitro C++ library...")
        System.loadLibrary("InappbrowserNitro")
        Log.i(TAG, "Successfully loaded InappbrowserNitro C++ library!")
        didLoad = true
      } catch (e: Error) {
        Log.e(TAG, "Failed to load InappbrowserNitro C++ library! Is it properly installed and linked? " +
                    "Is the name correct? (see `CMakeLists.txt`, at `add_library(...)`)", e)
        // Rethrown so callers never continue without the native library.
        throw e
      }
    }
  }
}
