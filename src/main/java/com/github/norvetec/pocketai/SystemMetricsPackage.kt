/*
 * Registers the SystemMetrics native module with React Native by handing back a one-item list
 * holding a module built on the given context.
 */
package com.github.norvetec.pocketai

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactPackage

class SystemMetricsPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(SystemMetricsModule(reactContext))
  }
}
