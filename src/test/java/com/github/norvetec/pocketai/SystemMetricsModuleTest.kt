/*
 * Checks the SystemMetrics module under Robolectric, getting it through the package as React
 * Native would. Cache-size tests hand the module a ContextWrapper whose cache directory is a
 * temporary folder. Memory tests set ActivityManager's memory info through its shadow before
 * asking for a snapshot. Every call settles a RecordingPromise, and each test reads its value or
 * its rejection code after await.
 */
package com.github.norvetec.pocketai

import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Semaphore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SystemMetricsModuleTest {
  @get:Rule
  val folder = TemporaryFolder()

  private val application: Context = RuntimeEnvironment.getApplication()

  /**
   * single() also fails the test unless the package gives exactly one module.
   */
  private fun module(context: Context = application): SystemMetricsModule {
    val modules = SystemMetricsPackage().createNativeModules(ReactApplicationContext(context))
    return modules.single() as SystemMetricsModule
  }

  /**
   * Only getCacheDir is replaced; every other call goes to the Robolectric application.
   */
  private fun withCacheDir(cacheDir: File) = object : ContextWrapper(application) {
    override fun getCacheDir(): File = cacheDir
  }

  /**
   * Builds a new module for each measurement and waits up to ten seconds for it to settle.
   */
  private fun cacheSize(cacheDir: File): RecordingPromise =
    RecordingPromise().also { module(withCacheDir(cacheDir)).getCacheDirectorySize(it) }.await()

  /**
   * Parent folders are made first, and the file holds that many zero bytes, so its length equals
   * bytes.
   */
  private fun write(file: File, bytes: Int): File {
    file.parentFile!!.mkdirs()
    file.writeBytes(ByteArray(bytes))
    return file
  }

  @Test
  fun packageGivesOneModuleNamedSystemMetrics() {
    assertEquals("SystemMetrics", module().getName())
  }

  @Test
  fun cacheSizeCountsRegularFilesOnly() {
    val root = folder.newFolder("cache")
    write(File(root, "a.bin"), 100)
    write(File(root, "sub/b.bin"), 20)
    write(File(root, "sub/http-cache/c.bin"), 3)
    write(File(root, "http-cache/skipped.bin"), 1000)
    write(File(root, "HTTP-Cache/skipped.bin"), 1000)
    val outside = write(File(folder.root, "outside/big.bin"), 5000)
    Files.createSymbolicLink(File(root, "link.bin").toPath(), outside.toPath())
    Files.createSymbolicLink(File(root, "sub/linkdir").toPath(), outside.parentFile.toPath())

    // 100 + 20 + 3 = 123: the nested sub/http-cache file counts, and both top-level http-cache
    // folders, in either letter case, are left out. Neither link adds the 5000 bytes outside. A
    // folder that does not exist gives 0 rather than a rejection.
    assertEquals(123.0, cacheSize(root).value)
    assertEquals(0.0, cacheSize(File(root, "missing")).value)
  }

  @Test
  fun cacheScanRejectsPastDepthAndEntryLimits() {
    val deep = folder.newFolder("deep")
    // 64 nested empty folders still scan to 0 bytes, while adding a 65th level passes the depth
    // limit and rejects.
    File(deep, List(64) { "d" }.joinToString("/")).mkdirs()
    assertEquals(0.0, cacheSize(deep).value)
    File(deep, List(65) { "d" }.joinToString("/")).mkdirs()
    assertEquals("E_SYSTEM_METRICS_LIMIT", cacheSize(deep).code)

    val wide = folder.newFolder("wide")
    // 4096 empty files are still within the entry limit; one more file turns the result into a
    // rejection.
    repeat(4096) { File(wide, "f$it").createNewFile() }
    assertEquals(0.0, cacheSize(wide).value)
    File(wide, "f4096").createNewFile()
    assertEquals("E_SYSTEM_METRICS_LIMIT", cacheSize(wide).code)
  }

  @Test
  fun cacheScanIsUnavailableBelowAndroid8() {
    // API level 25 is just below Android 8 (API 26), where the scan rejects as unavailable instead
    // of measuring.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
    assertEquals("E_SYSTEM_METRICS_UNAVAILABLE", cacheSize(folder.root).code)
  }

  @Test
  fun runningScanTurnsOthersAwayAndIsCancelledByInvalidation() {
    // The gate has no permits, so the first scan stays held inside getCacheDir until the test
    // releases it.
    val gate = Semaphore(0)
    val heldContext = object : ContextWrapper(application) {
      override fun getCacheDir(): File {
        gate.acquireUninterruptibly()
        return folder.root
      }
    }
    val module = module(heldContext)
    // getCacheDirectorySize must return before its scan finishes, or this line would block forever
    // on the gate.
    val running = RecordingPromise().also { module.getCacheDirectorySize(it) }

    // The second call arrives while the first is still held and is rejected as busy at once.
    val second = RecordingPromise().also { module.getCacheDirectorySize(it) }.await()
    assertEquals("E_SYSTEM_METRICS_BUSY", second.code)

    // Cancelling before the gate opens means the held scan settles as cancelled instead of
    // reporting a size.
    module.invalidateCacheDirectorySizeMeasurement()
    gate.release()
    assertEquals("E_SYSTEM_METRICS_CANCELLED", running.await().code)
  }

  @Test
  fun scansAfterTeardownRejectAsBusy() {
    // After invalidate the module takes no new scans and answers with the busy code, not the
    // cancelled one.
    val module = module(withCacheDir(folder.root))
    module.invalidate()
    val promise = RecordingPromise().also { module.getCacheDirectorySize(it) }.await()
    assertEquals("E_SYSTEM_METRICS_BUSY", promise.code)
  }

  /**
   * Sets the figures the ActivityManager shadow reports, replacing the machine's own, then takes a
   * snapshot from a new module.
   */
  private fun snapshot(
    totalBytes: Long,
    availableBytes: Long,
    lowMemory: Boolean = false,
    advertisedBytes: Long = 0L
  ): WritableMap {
    val activityManager = application.getSystemService(ActivityManager::class.java)
    shadowOf(activityManager).setMemoryInfo(
      ActivityManager.MemoryInfo().apply {
        totalMem = totalBytes
        availMem = availableBytes
        this.lowMemory = lowMemory
        advertisedMem = advertisedBytes
      }
    )
    val promise = RecordingPromise().also { module().getMemorySnapshot(it) }.await()
    return promise.value as WritableMap
  }

  @Test
  fun pressureLevelFollowsAvailableShareAndLowMemoryFlag() {
    // With 8 GiB total, 0.6 GiB available (7.5%) is critical, 1 GiB (12.5%) is warning and 4 GiB
    // (50%) is normal. The low-memory flag makes 50% critical, and a total of 0 gives unknown.
    val gib = 1L shl 30
    assertEquals("critical", snapshot(8 * gib, 6 * gib / 10).getString("pressureLevel"))
    assertEquals("warning", snapshot(8 * gib, gib).getString("pressureLevel"))
    assertEquals("normal", snapshot(8 * gib, 4 * gib).getString("pressureLevel"))
    assertEquals("critical", snapshot(8 * gib, 4 * gib, lowMemory = true).getString("pressureLevel"))
    assertEquals("unknown", snapshot(0L, 0L).getString("pressureLevel"))
  }

  @Test
  fun snapshotReportsUsedAdvertisedAndAppMemory() {
    // Terabyte figures lie beyond Int range, yet usedBytes must still equal total minus the
    // reported free bytes, and an advertised 2 TiB comes back unchanged.
    val tib = 1L shl 40
    val large = snapshot(tib, tib / 2, advertisedBytes = 2 * tib)
    assertEquals(tib - large.getDouble("freeBytes"), large.getDouble("usedBytes"), 0.0)
    assertEquals(2.0 * tib, large.getDouble("advertisedMemoryBytes"), 0.0)
    // App memory comes from the running process, so only its sign and the resident-equals-used
    // link are checked.
    assertTrue(large.getDouble("appPssBytes") > 0.0)
    assertTrue(large.getDouble("appResidentBytes") > 0.0)
    assertEquals(large.getDouble("appResidentBytes"), large.getDouble("appUsedBytes"), 0.0)

    // With 1 byte total and 1 byte available, used is 0, and an advertised size of 0 leaves that
    // key out of the map.
    val tiny = snapshot(1L, 1L)
    assertEquals(0.0, tiny.getDouble("usedBytes"), 0.0)
    assertFalse(tiny.hasKey("advertisedMemoryBytes"))
  }

  @Test
  fun snapshotRejectsWithoutActivityManager() {
    // Only the activity service is hidden, and the snapshot then rejects with the general code.
    val noActivityManager = object : ContextWrapper(application) {
      override fun getSystemService(name: String): Any? =
        if (name == Context.ACTIVITY_SERVICE) null else super.getSystemService(name)
    }
    val promise = RecordingPromise().also { module(noActivityManager).getMemorySnapshot(it) }.await()
    assertEquals("E_SYSTEM_METRICS", promise.code)
  }
}
