/*
 * Turns each log call into one comma-separated text line and passes it to the wrapped LogStrategy.
 * The columns are epoch milliseconds, a formatted timestamp, the level name, the thread, the
 * caller's file and line, the caller's class and method, an optional tag and the message. The
 * caller is found by walking the current thread's stack to the first frame of the Logger class and
 * taking the frame after it.
 */
package com.fenletor.gobot_temi.logger

import com.orhanobut.logger.FormatStrategy
import com.orhanobut.logger.LogStrategy
import com.orhanobut.logger.Logger.ASSERT
import com.orhanobut.logger.Logger.DEBUG
import com.orhanobut.logger.Logger.ERROR
import com.orhanobut.logger.Logger.INFO
import com.orhanobut.logger.Logger.VERBOSE
import com.orhanobut.logger.Logger.WARN
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class CustomCsvFormatStrategy(private val logStrategy: LogStrategy) : FormatStrategy {

    /**
     * One formatter instance is created here and reused by every log call.
     */
    private val dateFormatter : SimpleDateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.getDefault())

    override fun log(priority: Int, onceOnlyTag: String?, message: String) {
        val calendar = Calendar.getInstance()
        // The same Date supplies both the millisecond column and the formatted column, so the two
        // columns always agree.
        val now = calendar.time
        val builder = StringBuilder()

        // machine-readable date/time
        builder.append(now.time.toString())

        // human-readable date/time
        builder.append(SEPARATOR)
        builder.append(dateFormatter.format(now))

        // level
        builder.append(SEPARATOR)
        builder.append(logLevel(priority))

        // additional info
        val thread = Thread.currentThread()
        val stackTrace: Array<StackTraceElement> = thread.stackTrace
        var index = -1
        // The scan runs from the top of the stack, so index ends up at the frame just below the
        // first Logger frame. For a call such as Logger.i inside SerialSocket.disconnect, that
        // frame is disconnect itself.
        for (i in stackTrace.indices) {
            val name = stackTrace[i].className
            if (name == "com.orhanobut.logger.Logger") {
                index = i + 1
                break
            }
        }
        val stackTraceElement = thread.stackTrace[index]

        builder.append(SEPARATOR)
        builder.append("[" + thread.name + ":" + thread.id + "]")
        builder.append(SEPARATOR)
        builder.append("[" + stackTraceElement.fileName + ":" + stackTraceElement.lineNumber + "]")
        builder.append(SEPARATOR)
        builder.append("[" + stackTraceElement.className + "." + stackTraceElement.methodName + "]")

        // tag
        if (onceOnlyTag != null) {
            // The tag column is written only when a tag is given, so lines without a tag have one
            // column fewer.
            builder.append(SEPARATOR)
            builder.append(onceOnlyTag)
        }

        // message
        val formattedMessage = if (message.contains(NEW_LINE)) {
            // Line breaks are replaced so that each entry stays on a single line. For example,
            // "a\nb" becomes "a<br>b".
            message.replace(NEW_LINE.toRegex(), NEW_LINE_REPLACEMENT)
        } else {
            message
        }

        // end of line
        builder.append(SEPARATOR)
        builder.append(formattedMessage)
        builder.append(NEW_LINE)

        // The priority and tag are passed on unchanged, so the log strategy can still use them
        // alongside the finished line.
        logStrategy.log(priority, onceOnlyTag, builder.toString())
    }

    private fun logLevel(value: Int): String {
        return when (value) {
            VERBOSE -> LOGGER_VERBOSE_STRING
            DEBUG -> LOGGER_DEBUG_STRING
            INFO -> LOGGER_INFO_STRING
            WARN -> LOGGER_WARN_STRING
            ERROR -> LOGGER_ERROR_STRING
            // Any priority outside these six Logger constants is written as UNKNOWN.
            ASSERT -> LOGGER_ASSERT_STRING
            else -> {
                "UNKNOWN";
            }
        }
    }

    companion object {
        // Log level names
        const val LOGGER_VERBOSE_STRING = "VERBOSE"
        const val LOGGER_DEBUG_STRING = "DEBUG"
        const val LOGGER_INFO_STRING = "INFO"
        const val LOGGER_WARN_STRING = "WARN"
        const val LOGGER_ERROR_STRING = "ERROR"
        const val LOGGER_ASSERT_STRING = "ASSERT"

        const val NEW_LINE_REPLACEMENT = "<br>"
        const val SEPARATOR = ","

        /**
         * This uses the platform's line separator, and falls back to "\n" if the property is
         * unset.
         */
        val NEW_LINE: String = System.getProperty("line.separator") ?: "\n"
    }
}
