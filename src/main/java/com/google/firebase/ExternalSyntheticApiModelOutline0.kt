/*
 * Static helpers that pass their arguments straight to a platform constructor or setter and keep
 * no state; the overloads share one name and are told apart only by parameter types.
 */
package com.google.firebase

import android.app.NotificationChannel
import android.view.WindowManager
import com.adobe.air.AndroidStageTextAsync
import dalvik.system.DelegateLastClassLoader
import java.util.Comparator
import java.util.PriorityQueue

// Wrappers around platform calls that need a newer API level.
object `Timestamp$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun m(path: String, parent: ClassLoader): DelegateLastClassLoader {
        return DelegateLastClassLoader(path, parent)
    }

    @JvmStatic
    fun <T : Any?> m(comparator: Comparator<T>): PriorityQueue<T> {
        return PriorityQueue(comparator)
    }

    @JvmStatic
    fun m() {}

    @JvmStatic
    fun m(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    @JvmStatic
    fun m(it: AndroidStageTextAsync.AndroidStageTextEditText, autofillHints: Array<String>) {
        // The spread operator passes each array string as a separate varargs hint.
        it.setAutofillHints(*autofillHints)
    }

    @JvmStatic
    fun m(it: AndroidStageTextAsync.AndroidStageTextEditText, importantForAutofill: Int) {
        it.setImportantForAutofill(importantForAutofill)
    }

    @JvmStatic
    fun `m$1`() {}
}
