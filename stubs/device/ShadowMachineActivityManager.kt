/*
 * Stand-in for the part of the Android device that Robolectric's ActivityManager leaves
 * unanswered: a Robolectric shadow, registered in robolectric.properties, that reports this
 * machine's memory. Every Robolectric process is this JVM, so each pid gets this process's PSS.
 */
package stubs

import android.app.ActivityManager
import android.os.Build
import android.os.Debug
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager

@Implements(ActivityManager::class)
class ShadowMachineActivityManager : ShadowActivityManager() {

  @Implementation(minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE, methodName = "getMemoryInfo")
  override fun getMemoryInfoU(outInfo: ActivityManager.MemoryInfo) {
    val meminfo = File("/proc/meminfo").readLines()
    outInfo.totalMem = kiloBytes(meminfo, "MemTotal:") * 1024
    outInfo.availMem = kiloBytes(meminfo, "MemAvailable:") * 1024
    // Figures a test set through setMemoryInfo replace this machine's.
    super.getMemoryInfoU(outInfo)
  }

  @Implementation
  protected fun getProcessMemoryInfo(pids: IntArray): Array<Debug.MemoryInfo> {
    val pssKiloBytes = kiloBytes(File("/proc/self/smaps_rollup").readLines(), "Pss:").toInt()
    // All PSS goes into otherPss, so getTotalPss returns it whole, while Android splits a
    // process's PSS across Dalvik, native and other fields.
    return Array(pids.size) { Debug.MemoryInfo().apply { otherPss = pssKiloBytes } }
  }

  private fun kiloBytes(lines: List<String>, entryName: String): Long {
    val line = lines.first { it.startsWith(entryName) }
    return Regex("\\d+").find(line)!!.value.toLong()
  }
}
