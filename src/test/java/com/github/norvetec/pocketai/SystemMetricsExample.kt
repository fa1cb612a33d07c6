/*
 * Runs the module by hand and prints results instead of asserting them. Each call gets its own
 * RecordingPromise, and await blocks until the module settles it or fails after ten seconds. The
 * calls run one after another, so the cache scan starts only once the snapshot has settled.
 */
package com.github.norvetec.pocketai

import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Does React Native's part on the Robolectric device: asks the app's package for its modules,
 * calls the "SystemMetrics" module's methods, prints how each settles, then tears it down.
 * Started by `mvn -B -q test -Dtest=SystemMetricsExample`.
 */
@RunWith(RobolectricTestRunner::class)
class SystemMetricsExample {
  @Test
  fun run() {
    val reactContext = ReactApplicationContext(RuntimeEnvironment.getApplication())
    // The module is picked by its reported name and then cast, so the package's SystemMetrics
    // entry must be a SystemMetricsModule.
    val module = SystemMetricsPackage().createNativeModules(reactContext)
      .first { it.getName() == "SystemMetrics" } as SystemMetricsModule
    val snapshot = RecordingPromise().also { module.getMemorySnapshot(it) }.await()
    println("getMemorySnapshot: $snapshot")
    val cacheSize = RecordingPromise().also { module.getCacheDirectorySize(it) }.await()
    println("getCacheDirectorySize: $cacheSize")
    // Invalidated only after both promises have settled, so teardown cannot cut either call short.
    module.invalidate()
  }
}
