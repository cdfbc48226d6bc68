package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.graphics.Bitmap
import android.graphics.Point
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowContentResolver
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.min

/**
 * Stand-in for the phone's media store (the system's MediaProvider, which these machines lack): a ContentProvider
 * for the "media" authority serving the video collection (content://media/<volume>/video/media[/<id>]) from a real
 * SQLite table (android.database.sqlite is real SQLite under Robolectric), held in memory for one start. It
 * replaces Robolectric's FakeMediaProvider, which Robolectric registers for "media" when the application starts.
 *
 * Queries go through a plain (not strict) SQLiteQueryBuilder, as the old MediaProvider's did: the selection is
 * put in parentheses, so a GROUP BY smuggled into it ("mime_type=?) GROUP BY (bucket_id") and a LIMIT appended to
 * the sort order run as written. Thumbnails (MediaStore.Video.Thumbnails.getThumbnail → ContentResolver
 * loadThumbnail → openTypedAssetFile "image/x") are made as MediaProvider makes them: a frame of the row's file
 * through MediaMetadataRetriever (Robolectric's, fed by [PhoneVideos]), scaled to fit the asked size, as a JPEG.
 * Rows are put in by [PhoneVideos.add].
 */
class PhoneMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val thumbnails by lazy { RuntimeEnvironment.getTempDirectory().createIfNotExists("media-thumbnails").toFile() }

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE $TABLE (" +
                "${MediaStore.Video.Media._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${MediaStore.Video.Media.DATA} TEXT UNIQUE NOT NULL, " +
                "${MediaStore.Video.Media.DISPLAY_NAME} TEXT, " +
                "${MediaStore.Video.Media.TITLE} TEXT, " +
                "${MediaStore.Video.Media.SIZE} INTEGER, " +
                "${MediaStore.Video.Media.MIME_TYPE} TEXT, " +
                "${MediaStore.Video.Media.DATE_ADDED} INTEGER, " +
                "${MediaStore.Video.Media.DATE_MODIFIED} INTEGER, " +
                "${MediaStore.Video.Media.DATE_TAKEN} INTEGER, " +
                "${MediaStore.Video.Media.DURATION} INTEGER, " +
                "${MediaStore.Video.Media.WIDTH} INTEGER, " +
                "${MediaStore.Video.Media.HEIGHT} INTEGER, " +
                "${MediaStore.Video.Media.RESOLUTION} TEXT, " +
                "${MediaStore.Video.Media.ORIENTATION} INTEGER DEFAULT 0, " +
                "${MediaStore.Video.Media.BUCKET_ID} INTEGER, " +
                "${MediaStore.Video.Media.BUCKET_DISPLAY_NAME} TEXT, " +
                "${MediaStore.Video.Media.RELATIVE_PATH} TEXT, " +
                "${MediaStore.Video.Media.VOLUME_NAME} TEXT)"
        )
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        if (!isVideo(uri)) return null
        val builder = SQLiteQueryBuilder()
        builder.tables = TABLE
        idOf(uri)?.let { builder.appendWhere("${MediaStore.Video.Media._ID}=$it") }
        val cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder)
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    override fun getType(uri: Uri): String? {
        if (!isVideo(uri)) return null
        val id = idOf(uri) ?: return "vnd.android.cursor.dir/video"
        return db.rawQuery("SELECT ${MediaStore.Video.Media.MIME_TYPE} FROM $TABLE WHERE ${MediaStore.Video.Media._ID}=?", arrayOf(id.toString()))
            .use { if (it.moveToFirst()) it.getString(0) else null }
    }

    /** A row for a file already in the table (the same _data) replaces it, as a new scan of the file does. */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (!isVideo(uri) || values == null) return null
        val id = db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        if (id < 0) return null
        val row = ContentUris.withAppendedId(uri, id)
        context!!.contentResolver.notifyChange(row, null)
        return row
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        if (!isVideo(uri)) return 0
        val count = db.update(TABLE, values, where(uri, selection), selectionArgs)
        if (count > 0) context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        if (!isVideo(uri)) return 0
        val count = db.delete(TABLE, where(uri, selection), selectionArgs)
        if (count > 0) context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    /** The row's file itself. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(pathOf(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?, signal: CancellationSignal?): AssetFileDescriptor {
        if (!mimeTypeFilter.startsWith("image/")) return super.openTypedAssetFile(uri, mimeTypeFilter, opts, signal)
        val file = File(thumbnails, "${idOf(uri)}.jpg")
        val retriever = MediaMetadataRetriever()
        val frame = try {
            retriever.setDataSource(pathOf(uri))
            retriever.getFrameAtTime(0)
        } finally {
            retriever.release()
        } ?: throw FileNotFoundException("no frame for $uri")
        val size = opts?.getParcelable<Point>(EXTRA_SIZE)
        val scale = if (size == null) 1f else min(1f, min(size.x.toFloat() / frame.width, size.y.toFloat() / frame.height))
        val thumbnail = Bitmap.createScaledBitmap(frame, maxOf(1, (frame.width * scale).toInt()), maxOf(1, (frame.height * scale).toInt()), true)
        file.outputStream().use { thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
    }

    private fun pathOf(uri: Uri): String {
        val id = idOf(uri) ?: throw FileNotFoundException("not a row: $uri")
        return db.rawQuery("SELECT ${MediaStore.Video.Media.DATA} FROM $TABLE WHERE ${MediaStore.Video.Media._ID}=?", arrayOf(id.toString()))
            .use { if (it.moveToFirst()) it.getString(0) else null } ?: throw FileNotFoundException("no row: $uri")
    }

    private fun where(uri: Uri, selection: String?): String? {
        val id = idOf(uri) ?: return selection
        return "${MediaStore.Video.Media._ID}=$id" + if (selection.isNullOrEmpty()) "" else " AND ($selection)"
    }

    companion object {
        private const val TABLE = "video"
        /** ContentResolver.EXTRA_SIZE (hidden from apps). */
        private const val EXTRA_SIZE = "android.content.extra.SIZE"

        private fun isVideo(uri: Uri): Boolean = uri.pathSegments.let { it.size in 3..4 && it[1] == "video" && it[2] == "media" }

        private fun idOf(uri: Uri): Long? = uri.pathSegments.getOrNull(3)?.toLongOrNull()

        /** This stand-in as the provider of "media" (once per start: Robolectric's own comes with the application). */
        fun install(): PhoneMediaStore =
            ShadowContentResolver.getProvider(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) as? PhoneMediaStore
                ?: Robolectric.setupContentProvider(PhoneMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
