package com.fenletor.gobot_temi.logger

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import com.fenletor.gobot_temi.GoBotTemi
import com.orhanobut.logger.LogStrategy
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hands each line built by CustomCsvFormatStrategy to the write handler, so disk writes run on
 * the handler's thread and never on the caller's.
 */
class CustomDiskLogStrategy(private val handler: Handler) : LogStrategy {

    override fun log(priority: Int, tag: String?, message: String) {
        handler.sendMessage(handler.obtainMessage(priority, message))
    }

    /**
     * Appends each line to Download/<app name>/logs/<date>.csv, creating the folder when missing.
     * A failed write is reported to logcat and dropped.
     */
    class WriteLogHandler(private val context: Context, looper: Looper) : Handler(looper) {
        private val fileDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        override fun handleMessage(msg: Message) {
            val line = msg.obj as? String ?: return
            try {
                val folder = File(GoBotTemi.DOWNLOADS_DIRECTORY, "logs")
                if (!folder.exists()) folder.mkdirs()
                FileWriter(File(folder, "${fileDateFormat.format(Date())}.csv"), true).use { it.append(line) }
            } catch (e: Exception) {
                Log.e(context.packageName, "Log write failed", e)
            }
        }
    }
}
