/*
 * Copies an input stream into a named file, creating the directory first, and returns the file, or
 * null on an I/O error.
 */
package com.fenletor.gobot_temi.other

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

// this function save the stream to the given directory with the given file name
fun InputStream.writeToDisk(directory: File, fileName: String): File? {
    try {
        if (!directory.exists()) {
            directory.mkdirs()
        }

        val file = File(directory, fileName)

        var output: OutputStream? = null
        try {
            output = FileOutputStream(file)

            // Copies in 4 KiB chunks; read returns -1 at end of stream, and only the bytes read
            // into each chunk are written.
            val buffer = ByteArray(4 * 1024)
            var read: Int = this.read(buffer)

            // put data into the file
            while (read != -1) {
                output.write(buffer, 0, read)
                read = this.read(buffer)
            }

            output.flush()
            return file
        } catch (e: IOException) {
            return null
        } finally {
            // Closes the source stream as well, so callers can't reuse it after this call.
            this.close()
            output?.close()
        }
    } catch (e: IOException) {
        return null
    }
}
