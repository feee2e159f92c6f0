/*
 * Converts images between forms. A private helper decodes a file path into a Bitmap, and the
 * companion's static helpers turn a Bitmap into a Base64 JPEG string or decode a content Uri into
 * a Bitmap. Most failures become sentinel results instead of being thrown: the literal text "null"
 * when encoding, and a null Bitmap when decoding. Decoding always works at the image's stored
 * size.
 */
package com.norvezo.wya.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

class UtilBitmap {

    @Throws(IOException::class)
    private fun decodeBitmapFromPath(imagePath: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        var bm: Bitmap? = null
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        options.inPreferredConfig = Bitmap.Config.ARGB_8888

        options.inJustDecodeBounds = false
        try {
            val fis = FileInputStream(imagePath)
            val bis = BufferedInputStream(fis)
            bm = BitmapFactory.decodeStream(bis)
            fis.close()
            bis.close()

        } catch (err: OutOfMemoryError) {
            // out of memory: fall through and return null
        }

        return bm
    }

    companion object {
        /**
         * Returns the four-letter string "null", not a Kotlin null, for a null bitmap or an
         * encoding exception, so callers must compare against that text.
         */
        fun BitmapToString(bitmap: Bitmap?): String {
            if (bitmap != null) {

                val byte_arr = ByteArrayOutputStream()
                // Quality 50 on the 0 to 100 scale is a middle trade between size and fidelity.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byte_arr)
                val imageBytes = byte_arr.toByteArray()
                try {
                    // Requests garbage collection before the Base64 copy is allocated, since the
                    // copy is about 4/3 the JPEG size. For example, 30,000 bytes become 40,000
                    // characters, plus a line break every 76 characters that DEFAULT adds.
                    System.gc()
                    return Base64.encodeToString(imageBytes, Base64.DEFAULT)

                } catch (e: Exception) {
                    e.printStackTrace()
                    return "null"
                } catch (e: OutOfMemoryError) {
                    // retry at the lowest JPEG quality
                    val byteArrayBitmapStream = ByteArrayOutputStream()
                    // Retries at quality 0 for the smallest output; this retry isn't guarded, so a
                    // second OutOfMemoryError reaches the caller.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 0, byteArrayBitmapStream)
                    val b = byteArrayBitmapStream.toByteArray()
                    return Base64.encodeToString(b, Base64.DEFAULT)
                }

            } else {
                return "null"
            }
        }

        /**
         * Returns null if the Uri can't be opened, if the resolver yields no stream (the !! throws
         * and the outer catch absorbs it), or if the data isn't a decodable image.
         */
        fun decodeUriToBitmap(mContext: Context, sendUri: Uri): Bitmap? {
            var getBitmap: Bitmap? = null
            try {
                val image_stream: InputStream
                try {
                    image_stream = mContext.getContentResolver().openInputStream(sendUri)!!
                    // use closes the stream once decoding ends, even if decoding throws.
                    getBitmap = image_stream.use { BitmapFactory.decodeStream(it) }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
                return getBitmap
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return getBitmap
        }
    }

}
