/*
 * Records how a promise settles and lets a test block until that happens. Resolve stores the
 * value, and either reject stores the code and message. All three release a one-count latch that
 * await waits on.
 */
package com.github.norvetec.pocketai

import com.facebook.react.bridge.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue

/** Keeps what a call settles with, for the tests and the example. */
class RecordingPromise : Promise {
  /**
   * Counts down once on the first settle; await stops waiting after ten seconds and fails the
   * test.
   */
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?) {
    reject(code, message, null)
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code
    this.message = message
    settled.countDown()
  }

  fun await(): RecordingPromise {
    assertTrue("the promise did not settle", settled.await(10, TimeUnit.SECONDS))
    return this
  }

  /**
   * Reject always sets a non-null code, so a null code means the promise resolved or has not
   * settled yet.
   */
  override fun toString(): String = if (code == null) "resolved $value" else "rejected $code: $message"
}
