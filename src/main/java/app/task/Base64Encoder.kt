/*
 * Reads an input stream to its end in 8 KB chunks and returns the whole content as one Base64
 * string with no line breaks (NO_WRAP).
 */
package app.task

import android.util.Base64
import android.util.Base64OutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

object Base64Encoder {
    @Throws(IOException::class)
    fun encode(stream: InputStream): String {
        val outputStream = ByteArrayOutputStream()
        val base64Stream = Base64OutputStream(outputStream, Base64.NO_WRAP)
        val buffer = ByteArray(8192)
        var bytesRead = 0
        try {
            while (stream.read(buffer).also { bytesRead = it } > -1) {
                base64Stream.write(buffer, 0, bytesRead)
            }
        } finally {
            try {
                // Closing flushes the last partial group and padding into outputStream, so it has
                // to happen before toString reads the result.
                base64Stream.close()
            } catch (_: IOException) {
            }
        }
        return outputStream.toString()
    }
}
