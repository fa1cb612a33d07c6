/*
 * Stand-in for the part of React Native's bridge (com.facebook.react.bridge) that the
 * SystemMetrics module and its package call. React Native can't be had here, and its native
 * maps need Android JNI libraries that don't load on the JVM; this is not React Native's code.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

/** Marks a module method that JavaScript may call. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

/** Settles one call from JavaScript: once, with a value or with a code and a message. */
interface Promise {
  /**
   * Only these three methods are declared, while React Native's Promise also has reject overloads
   * taking a Throwable alone or a WritableMap of user info.
   */
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

/** The application's context as React Native hands it to packages and modules. */
class ReactApplicationContext(context: Context) : ContextWrapper(context)

interface NativeModule {
  fun getName(): String

  /** Called once when React Native tears the module down. */
  fun invalidate() {}
}

abstract class ReactContextBaseJavaModule(
  protected val reactApplicationContext: ReactApplicationContext
) : NativeModule

/** What an app registers so that React Native creates its native modules. */
interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

/** A map handed to JavaScript; what is put in it reads back under the same key. */
class WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  fun putString(key: String, value: String?) {
    values[key] = value
  }

  fun hasKey(key: String): Boolean = values.containsKey(key)

  fun getDouble(key: String): Double = values[key] as Double

  fun getString(key: String): String? = values[key] as String?

  override fun toString(): String = values.toString()
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = WritableMap()
}
