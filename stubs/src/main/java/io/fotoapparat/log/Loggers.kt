// Plain stand-in for Fotoapparat's loggers, not available here: messages go to logcat.
package io.fotoapparat.log

import android.content.Context
import android.util.Log

open class Logger {
    open fun log(message: String) {}
}

fun logcat(): Logger = object : Logger() {
    override fun log(message: String) {
        Log.d("Fotoapparat", message)
    }
}

fun fileLogger(context: Context): Logger = logcat()

fun loggers(vararg loggers: Logger): Logger = object : Logger() {
    override fun log(message: String) = loggers.forEach { it.log(message) }
}
