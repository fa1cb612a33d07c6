/*
 * Exposes a React Native native module that reports device memory figures and the byte size of the
 * app's cache directory to JavaScript through promises. getMemorySnapshot runs on the calling
 * thread and combines ActivityManager memory info with /proc readings into a map that includes a
 * derived pressure level. getCacheDirectorySize hands a depth-first walk of the cache directory to
 * a one-thread executor, which refuses a second scan while one is running. The walk records a
 * generation counter when it is requested. Between entries it checks that counter, the interrupt
 * flag and a deadline, so bumping the counter and interrupting the worker cancels it.
 */
package com.github.norvetec.pocketai

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Process
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class SystemMetricsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * JavaScript reaches this module through the registered name SystemMetrics.
   */
  override fun getName(): String {
    return "SystemMetrics"
  }

  /**
   * Takes the first token of the VmRSS line, which is in kB, and multiplies it by 1024, so "VmRSS:
   * 51200 kB" gives 52428800. A missing line, a bad number or a read error all yield 0, which
   * getMemorySnapshot treats as absent.
   */
  private fun readProcessResidentBytes(): Long {
    return try {
      File("/proc/self/status")
        .bufferedReader(Charsets.UTF_8)
        .useLines { lines -> lines.firstOrNull { it.startsWith("VmRSS:") } }
        ?.substringAfter(':')
        ?.trim()
        ?.split(Regex("\\s+"))
        ?.firstOrNull()
        ?.toLongOrNull()
        ?.times(1024)
        ?.coerceAtLeast(0L)
        ?: 0L
    } catch (_: Exception) {
      0L
    }
  }

  /**
   * Parses an entry the same way as readProcessResidentBytes, but returns null instead of 0 when
   * the entry is missing or unreadable. entryName is matched as a line prefix, so it should
   * include the colon.
   */
  private fun readProcMemInfoBytes(entryName: String): Long? {
    return try {
      File("/proc/meminfo")
        .bufferedReader(Charsets.UTF_8)
        .useLines { lines -> lines.firstOrNull { it.startsWith(entryName) } }
        ?.substringAfter(':')
        ?.trim()
        ?.split(Regex("\\s+"))
        ?.firstOrNull()
        ?.toLongOrNull()
        ?.times(1024)
        ?.coerceAtLeast(0L)
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Tries to read a public freeMem field by reflection. If the lookup or read throws, it falls
   * back to MemFree from /proc/meminfo. Null means neither source worked.
   */
  private fun readFreeMemoryBytes(memoryInfo: ActivityManager.MemoryInfo): Long? {
    val reflectedFreeBytes = try {
      ActivityManager.MemoryInfo::class.java
        .getField("freeMem")
        .getLong(memoryInfo)
        .coerceAtLeast(0L)
    } catch (_: Exception) {
      null
    }

    return reflectedFreeBytes ?: readProcMemInfoBytes("MemFree:")
  }

  /**
   * Raised when the generation has moved on or the thread was interrupted; it becomes
   * E_SYSTEM_METRICS_CANCELLED.
   */
  private class CacheDirectoryTraversalCancelledException : Exception()

  /**
   * The message names which bound was hit (elapsed_time, visited_nodes or depth); it becomes
   * E_SYSTEM_METRICS_LIMIT.
   */
  private class CacheDirectoryTraversalLimitException(scope: String) :
    Exception("Cache directory traversal exceeded its $scope limit.")

  /**
   * Raised below API 26, where the java.nio.file walk cannot run.
   */
  private class CacheDirectoryTraversalUnavailableException : Exception()

  /**
   * Depth 0 is the cache root itself.
   */
  private data class CacheDirectoryNode(val directory: File, val depth: Int)

  private fun throwIfCacheDirectoryTraversalCancelled(
    generation: Long,
    deadlineNanos: Long
  ) {
    /**
     * Cancellation is checked before the deadline, so a superseded scan that is also overdue
     * reports cancellation.
     */
    if (Thread.currentThread().isInterrupted || cacheDirectorySizeGeneration.get() != generation) {
      throw CacheDirectoryTraversalCancelledException()
    }
    if (System.nanoTime() >= deadlineNanos) {
      throw CacheDirectoryTraversalLimitException("elapsed_time")
    }
  }

  /**
   * Saturating addition, where a negative entry counts as zero: a total of Long.MAX_VALUE - 10
   * plus 20 returns Long.MAX_VALUE.
   */
  private fun addCacheEntryBytes(totalBytes: Long, entryBytes: Long): Long {
    val safeEntryBytes = entryBytes.coerceAtLeast(0L)
    return when {
      Long.MAX_VALUE - totalBytes < safeEntryBytes -> Long.MAX_VALUE
      else -> totalBytes + safeEntryBytes
    }
  }

  private fun readClearableCacheDirectorySizeBytes(root: File, generation: Long): Long {
    // A missing root yields 0 even on old API levels, because this check runs before the version
    // check.
    if (!root.exists() || !root.isDirectory) {
      return 0L
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      throw CacheDirectoryTraversalUnavailableException()
    }

    // These names are skipped only directly under the root, and matching ignores case.
    val protectedRootNames = setOf("http-cache")
    val canonicalRoot = root.canonicalFile
    // The trailing separator stops a sibling such as cache2 from passing the prefix test meant for
    // cache.
    val rootPrefix = canonicalRoot.path + File.separator
    val pendingDirectories = ArrayDeque<CacheDirectoryNode>()
    // Seeded with the root so that no directory is queued twice.
    val seenDirectoryPaths = mutableSetOf(canonicalRoot.path)
    val deadlineNanos = System.nanoTime() +
      TimeUnit.MILLISECONDS.toNanos(CACHE_DIRECTORY_MAX_ELAPSED_MS)
    pendingDirectories.add(CacheDirectoryNode(canonicalRoot, 0))

    var visitedNodes = 0
    var totalBytes = 0L

    while (pendingDirectories.isNotEmpty()) {
      throwIfCacheDirectoryTraversalCancelled(generation, deadlineNanos)
      // removeLast makes the deque act as a stack, giving a depth-first order.
      val node = pendingDirectories.removeLast()
      Files.newDirectoryStream(node.directory.toPath()).use { children ->
        val iterator = children.iterator()
        while (iterator.hasNext()) {
          throwIfCacheDirectoryTraversalCancelled(generation, deadlineNanos)
          // Every entry read counts, including skipped ones, and the check runs before the next
          // entry. So the 4,097th entry fails the whole scan.
          if (visitedNodes >= CACHE_DIRECTORY_MAX_VISITED_NODES) {
            throw CacheDirectoryTraversalLimitException("visited_nodes")
          }
          val child = iterator.next()
          throwIfCacheDirectoryTraversalCancelled(generation, deadlineNanos)
          visitedNodes += 1
          val childName = child.fileName?.toString() ?: continue
          if (node.depth == 0 && protectedRootNames.contains(childName.lowercase(Locale.ROOT))) {
            continue
          }
          // Symlinks are dropped before canonicalization, so their targets are never sized.
          if (Files.isSymbolicLink(child)) {
            continue
          }

          // Skip entries that resolve elsewhere or outside the cache root.
          val declaredChild = File(node.directory, childName)
          val canonicalChild = child.toFile().canonicalFile
          // declaredChild is built from the already canonical parent, so this differs only when
          // resolving the entry itself changes its path.
          if (declaredChild.absolutePath != canonicalChild.path) {
            continue
          }
          if (!canonicalChild.path.startsWith(rootPrefix)) {
            continue
          }

          // NOFOLLOW_LINKS reads the entry itself. Entries that are neither directories nor
          // regular files add nothing.
          val attributes = Files.readAttributes(
            child,
            BasicFileAttributes::class.java,
            LinkOption.NOFOLLOW_LINKS
          )
          if (attributes.isDirectory) {
            val childDepth = node.depth + 1
            // A directory at depth 65 fails the whole scan instead of being left out.
            if (childDepth > CACHE_DIRECTORY_MAX_DEPTH) {
              throw CacheDirectoryTraversalLimitException("depth")
            }
            // add returns false for a path already queued, so a repeated directory is not walked
            // again.
            if (seenDirectoryPaths.add(canonicalChild.path)) {
              pendingDirectories.add(CacheDirectoryNode(canonicalChild, childDepth))
            }
          } else if (attributes.isRegularFile) {
            totalBytes = addCacheEntryBytes(totalBytes, attributes.size())
          }
        }
      }
    }

    // A cancellation that arrives after the last entry still rejects, instead of resolving a stale
    // total.
    throwIfCacheDirectoryTraversalCancelled(generation, deadlineNanos)
    return totalBytes
  }

  @ReactMethod
  fun invalidateCacheDirectorySizeMeasurement() {
    cacheDirectorySizeGeneration.incrementAndGet()
    activeCacheDirectorySizeThread.get()?.interrupt()
  }

  @ReactMethod
  fun getCacheDirectorySize(promise: Promise) {
    // The generation is captured before submitting, so an invalidation that happens before the
    // worker starts still cancels the scan.
    val generation = cacheDirectorySizeGeneration.get()
    try {
      // With one thread, a SynchronousQueue and AbortPolicy, submitting while the worker is busy,
      // or after shutdownNow, throws RejectedExecutionException at once.
      storageMetricsExecutor.execute {
        val workerThread = Thread.currentThread()
        // Recorded so that invalidation can interrupt this thread.
        activeCacheDirectorySizeThread.set(workerThread)
        try {
          val cacheDir = reactApplicationContext.cacheDir
          val cacheBytes = readClearableCacheDirectorySizeBytes(cacheDir, generation)
          // Byte counts above 2^53 lose precision when converted to a double.
          promise.resolve(cacheBytes.toDouble())
        } catch (error: CacheDirectoryTraversalCancelledException) {
          // Clears the interrupt flag so the pooled thread does not carry it into its next task.
          Thread.interrupted()
          promise.reject(
            "E_SYSTEM_METRICS_CANCELLED",
            "Android app cache size scan was cancelled"
          )
        } catch (error: CacheDirectoryTraversalLimitException) {
          promise.reject(
            "E_SYSTEM_METRICS_LIMIT",
            "Android app cache size scan exceeded bounded traversal limits",
            error
          )
        } catch (error: CacheDirectoryTraversalUnavailableException) {
          promise.reject(
            "E_SYSTEM_METRICS_UNAVAILABLE",
            "Bounded Android app cache scanning requires Android 8 or newer"
          )
        } catch (error: Exception) {
          promise.reject("E_SYSTEM_METRICS", "Failed to read Android app cache size", error)
        } finally {
          // Clears the slot only if it still holds this worker.
          activeCacheDirectorySizeThread.compareAndSet(workerThread, null)
        }
      }
    } catch (error: RejectedExecutionException) {
      promise.reject(
        "E_SYSTEM_METRICS_BUSY",
        "Android app cache size scan is already running",
        error
      )
    }
  }

  @ReactMethod
  fun getMemorySnapshot(promise: Promise) {
    try {
      val activityManager = reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
      if (activityManager == null) {
        promise.reject("E_SYSTEM_METRICS", "ActivityManager is unavailable")
        return
      }

      val memoryInfo = ActivityManager.MemoryInfo()
      activityManager.getMemoryInfo(memoryInfo)

      // totalPss is reported in kB, hence the multiplication by 1024.
      val processMemoryInfo = activityManager.getProcessMemoryInfo(intArrayOf(Process.myPid()))
        .firstOrNull()
      val appPssBytes = processMemoryInfo
        ?.totalPss
        ?.times(1024L)
        ?.coerceAtLeast(0L)
        ?: 0L
      val appResidentBytes = readProcessResidentBytes()
      // Resident size is preferred, and PSS is used when the /proc read returned 0.
      val appUsedBytes = if (appResidentBytes > 0L) appResidentBytes else appPssBytes

      val totalBytes = memoryInfo.totalMem.coerceAtLeast(0L)
      // advertisedMem exists only on API 34 and later; otherwise it stays 0 and its key is
      // omitted.
      val advertisedBytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        memoryInfo.advertisedMem.coerceAtLeast(0L)
      } else {
        0L
      }
      val availableBytes = memoryInfo.availMem.coerceAtLeast(0L)
      val freeBytes = readFreeMemoryBytes(memoryInfo)
      // Used memory is total minus free, or minus available when free is unknown: 8 GiB total with
      // 1 GiB free gives 7 GiB.
      val reclaimableBytes = freeBytes ?: availableBytes
      val usedBytes = (totalBytes - reclaimableBytes).coerceAtLeast(0L)
      // With 8 GiB total, 0.5 GiB available gives a ratio of 0.0625, which is critical, and 1 GiB
      // gives 0.125, which is warning.
      val pressureRatio = if (totalBytes > 0L) {
        availableBytes.toDouble() / totalBytes.toDouble()
      } else {
        null
      }

      val pressureLevel = when {
        // The system's lowMemory flag overrides the ratio.
        memoryInfo.lowMemory -> "critical"
        pressureRatio != null && pressureRatio <= 0.08 -> "critical"
        pressureRatio != null && pressureRatio <= 0.15 -> "warning"
        pressureRatio != null -> "normal"
        else -> "unknown"
      }

      val result = Arguments.createMap().apply {
        putDouble("timestampMs", System.currentTimeMillis().toDouble())
        putDouble("totalBytes", totalBytes.toDouble())
        // Optional figures are left out of the map instead of being sent as zero.
        if (advertisedBytes > 0L) {
          putDouble("advertisedMemoryBytes", advertisedBytes.toDouble())
        }
        putDouble("availableBytes", availableBytes.toDouble())
        if (freeBytes != null) {
          putDouble("freeBytes", freeBytes.toDouble())
        }
        putDouble("usedBytes", usedBytes.toDouble())
        putDouble("appUsedBytes", appUsedBytes.toDouble())
        putDouble("appResidentBytes", appResidentBytes.toDouble())
        putDouble("appPssBytes", appPssBytes.toDouble())
        putBoolean("lowMemory", memoryInfo.lowMemory)
        putString("pressureLevel", pressureLevel)
        putDouble("thresholdBytes", memoryInfo.threshold.coerceAtLeast(0L).toDouble())
      }

      promise.resolve(result)
    } catch (error: Exception) {
      promise.reject("E_SYSTEM_METRICS", "Failed to read Android system memory metrics", error)
    }
  }

  /**
   * Cancels any scan, like invalidateCacheDirectorySizeMeasurement. It then shuts the executor
   * down, so later scan requests are rejected as E_SYSTEM_METRICS_BUSY.
   */
  override fun invalidate() {
    cacheDirectorySizeGeneration.incrementAndGet()
    activeCacheDirectorySizeThread.get()?.interrupt()
    storageMetricsExecutor.shutdownNow()
    super.invalidate()
  }

  /**
   * Bumped to cancel scans; each scan compares it against the value it captured.
   */
  private val cacheDirectorySizeGeneration = AtomicLong(0)
  /**
   * Holds the worker thread while a scan runs, and null otherwise.
   */
  private val activeCacheDirectorySizeThread = AtomicReference<Thread?>(null)
  /**
   * Has exactly one thread and no queue, so at most one scan runs at a time.
   */
  private val storageMetricsExecutor: ThreadPoolExecutor = ThreadPoolExecutor(
    1,
    1,
    0,
    TimeUnit.MILLISECONDS,
    SynchronousQueue(),
    ThreadPoolExecutor.AbortPolicy()
  )

  companion object {
    // Each entry read counts toward this limit.
    private const val CACHE_DIRECTORY_MAX_VISITED_NODES = 4_096
    // The deepest level of directory allowed below the root.
    private const val CACHE_DIRECTORY_MAX_DEPTH = 64
    // The scan's time limit in milliseconds.
    private const val CACHE_DIRECTORY_MAX_ELAPSED_MS = 2_000L
  }
}
