package standin

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * Stand-in for a video recorded on the phone (the camera, the media scanner and the media decoders, which these
 * machines lack): [add] puts the file in the phone's external storage (DCIM/<album>/), its row in the media
 * store ([PhoneMediaStore]), and its metadata and frames in Robolectric's MediaMetadataRetriever (duration, size,
 * rotation; one solid frame at every millisecond of its length), so that the app's own code reads them.
 */
object PhoneVideos {
    private val COLOURS = intArrayOf(0xFFE57373.toInt(), 0xFF64B5F6.toInt(), 0xFF81C784.toInt(), 0xFFFFD54F.toInt(), 0xFFBA68C8.toInt(), 0xFF4DB6AC.toInt())

    /**
     * Puts [file] on the phone as a video of [durationMs], [width]×[height], in the album [album] (the folder
     * DCIM/[album] of external storage; a file elsewhere is copied there, and a missing one is made there),
     * added and modified at [dateSeconds]. Returns its media store row.
     */
    fun add(context: Context, file: File, durationMs: Long, width: Int, height: Int, album: String, dateSeconds: Long): Uri {
        val folder = File(Environment.getExternalStorageDirectory(), "${Environment.DIRECTORY_DCIM}/$album").apply { mkdirs() }
        val video = File(folder, file.name)
        if (file.absoluteFile != video.absoluteFile) {
            if (file.isFile) file.copyTo(video, overwrite = true) else video.writeBytes(ByteArray(0))
        } else if (!video.exists()) {
            video.writeBytes(ByteArray(0))
        }
        video.setLastModified(dateSeconds * 1000)

        PhoneMediaStore.install()
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DATA, video.absolutePath)
            put(MediaStore.Video.Media.DISPLAY_NAME, video.name)
            put(MediaStore.Video.Media.TITLE, video.nameWithoutExtension)
            put(MediaStore.Video.Media.SIZE, video.length())
            put(MediaStore.Video.Media.MIME_TYPE, mimeType(video))
            put(MediaStore.Video.Media.DATE_ADDED, dateSeconds)
            put(MediaStore.Video.Media.DATE_MODIFIED, dateSeconds)
            put(MediaStore.Video.Media.DATE_TAKEN, dateSeconds * 1000)
            put(MediaStore.Video.Media.DURATION, durationMs)
            put(MediaStore.Video.Media.WIDTH, width)
            put(MediaStore.Video.Media.HEIGHT, height)
            put(MediaStore.Video.Media.RESOLUTION, "${width}x$height")
            // MediaProvider's bucket: the folder's path, lower-cased, hashed.
            put(MediaStore.Video.Media.BUCKET_ID, folder.absolutePath.lowercase().hashCode())
            put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, album)
            put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_DCIM}/$album/")
            put(MediaStore.Video.Media.VOLUME_NAME, MediaStore.VOLUME_EXTERNAL)
        }
        val row = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)!!

        // The names a retriever may be given for it: the path, its file: Uri and its media store row.
        val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        frame.eraseColor(COLOURS[Math.floorMod(video.absolutePath.hashCode(), COLOURS.size)])
        for (source in listOf(video.absolutePath, Uri.fromFile(video).toString(), row.toString()).map { DataSource.toDataSource(it) }) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width.toString())
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height.toString())
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0")
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes")
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mimeType(video))
            // The shadow looks frames up by their exact time in µs: every millisecond, and getFrameAtTime()'s 1 µs.
            ShadowMediaMetadataRetriever.addFrame(source, 1, frame)
            for (ms in 0..durationMs) ShadowMediaMetadataRetriever.addFrame(source, ms * 1000, frame)
        }
        return row
    }

    private fun mimeType(file: File): String = when (file.extension.lowercase()) {
        "3gp" -> "video/3gpp"
        "webm" -> "video/webm"
        "mkv" -> "video/x-matroska"
        else -> "video/mp4"
    }
}
