/*
 * Turns a picked image's Uri into a file path, taking a file Uri's path as is and asking the
 * content resolver for anything else.
 */
package com.galdevex.app.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object Storage {
    /** The file path behind a picked image's Uri (file:// or a content Uri with a data column), or null. */
    fun getRealPathFromURI(context: Context, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path
        }
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            // getColumnIndex gives -1 when there is no data column, and moveToFirst fails on an
            // empty cursor; both end in null.
            if (column >= 0 && cursor.moveToFirst()) {
                return cursor.getString(column)
            }
        }
        return null
    }
}
