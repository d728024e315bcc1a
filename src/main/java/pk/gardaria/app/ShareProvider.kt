/*
 * Serves the files that MainActivity.Bridge stages for WhatsApp. Bridge writes each file into dir,
 * under safeName, and hands uri to WhatsApp with a read grant; this provider then lets the
 * receiving app open, read and size that file, and nothing outside the folder.
 */
package pk.gardaria.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

class ShareProvider : ContentProvider() {

    companion object {
        /** The same authority as the manifest's <provider>. */
        const val AUTHORITY = "pk.gardaria.app.share"

        /** The allow-listed folder under the cache dir where shares are staged; made when missing. */
        fun dir(ctx: Context): File = File(ctx.cacheDir, "share").apply { mkdirs() }

        /**
         * A name that stays a plain file in [dir]: path separators become "_", and an empty, "." or
         * ".." name becomes "file".
         */
        fun safeName(name: String): String {
            val n = name.replace('/', '_').replace('\\', '_').trim()
            return if (n.isEmpty() || n == "." || n == "..") "file" else n
        }

        /** The content:// URI that serves [name] from [dir]. */
        fun uri(name: String): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build()
    }

    override fun onCreate(): Boolean = true

    /** The staged file that [uri] names; a name outside the folder, or a missing file, is refused. */
    private fun file(uri: Uri): File {
        val dir = dir(context!!)
        val f = File(dir, uri.lastPathSegment ?: "")
        if (uri.pathSegments.size != 1 || f.canonicalFile.parentFile != dir.canonicalFile || !f.isFile) {
            throw FileNotFoundException(uri.toString())
        }
        return f
    }

    /** Read-only, whatever mode is asked for. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    /** Answers DISPLAY_NAME and SIZE, the columns that receiving apps ask for. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val f = file(uri)
        val cols = (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }.toTypedArray()
        return MatrixCursor(cols, 1).apply {
            addRow(cols.map { if (it == OpenableColumns.SIZE) f.length() else f.name })
        }
    }

    override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.lastPathSegment ?: "")

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
}
