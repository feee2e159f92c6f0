/*
 * Every URI this provider gets maps to the same file, filesDir/TEMP_PHOTO_FILE_NAME.jpg, as given
 * by getTempFile. openFile creates that file when it is missing and opens it in the requested
 * mode. query, insert, update and delete do nothing and report no rows.
 */
package com.norvezo.wya.utils

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Serves one file in the app's internal storage, so a camera app can write a photo there when
 * external storage is not mounted.
 */
class InternalStorageContentProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // The URI's path is ignored, so every URI opens the one temp file.
        val file = getTempFile(context!!)
        if (!file.exists()) file.createNewFile()
        // parseMode turns mode strings such as "r", "w" or "rw" into flags, and throws
        // IllegalArgumentException for any other string.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Every URI reports JPEG, whatever was actually written.
     */
    override fun getType(uri: Uri): String = "image/jpeg"

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        const val AUTHORITY = "com.norvezo.wya.production.internal_storage"
        /**
         * The authority must match the one the provider is declared under, or content URIs built
         * from it do not resolve.
         */
        val CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY/")

        fun getTempFile(context: Context): File = File(context.filesDir, Constant.TEMP_PHOTO_FILE_NAME + ".jpg")
    }
}
