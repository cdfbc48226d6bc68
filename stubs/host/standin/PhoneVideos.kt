package standin

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.ref.WeakReference

/**
 * Stand-in for a video recorded on the phone (the camera, the media scanner and the media decoders, which these
 * machines lack): [add] puts the file in the phone's external storage (DCIM/<album>/; with no file given, a
 * generated MP4 of that length and size, [Mp4File]), its row in the media store ([PhoneMediaStore]), its metadata
 * and frames in Robolectric's MediaMetadataRetriever (duration, size, rotation; one solid frame at every
 * millisecond of its length), and an H.264 decoder in Robolectric's MediaCodec for ExoPlayer, so that the app's
 * own code reads and plays them.
 */
object PhoneVideos {
    private const val DECODER = "c2.android.avc.decoder"
    private var decoderFor: WeakReference<Context>? = null
    private val COLOURS = intArrayOf(0xFFE57373.toInt(), 0xFF64B5F6.toInt(), 0xFF81C784.toInt(), 0xFFFFD54F.toInt(), 0xFFBA68C8.toInt(), 0xFF4DB6AC.toInt())

    /**
     * Puts [file] on the phone as a video of [durationMs], [width]×[height], in the album [album] (the folder
     * DCIM/[album] of external storage; a file elsewhere is copied there, and for a missing one an MP4 is generated there),
     * added and modified at [dateSeconds]. Returns its media store row.
     */
    fun add(context: Context, file: File, durationMs: Long, width: Int, height: Int, album: String, dateSeconds: Long): Uri {
        val folder = File(Environment.getExternalStorageDirectory(), "${Environment.DIRECTORY_DCIM}/$album").apply { mkdirs() }
        val video = File(folder, file.name)
        if (file.absoluteFile != video.absoluteFile || !video.exists()) {
            if (file.isFile) file.copyTo(video, overwrite = true) else Mp4File.write(video, durationMs, width, height)
        }
        video.setLastModified(dateSeconds * 1000)

        PhoneMediaStore.install()
        installDecoder(context)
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

    /**
     * An H.264 decoder for MediaCodec (Robolectric's ShadowMediaCodec, which passes the samples through), listed in
     * MediaCodecList, so that ExoPlayer selects and decodes the video track as on a phone. No audio decoder: an
     * audio track is left unselected and the video plays on ExoPlayer's own clock.
     */
    private fun installDecoder(context: Context) {
        // Once per application, that is per start (Robolectric clears its codecs after each).
        if (decoderFor?.get() === context.applicationContext) return
        decoderFor = WeakReference(context.applicationContext)
        val levels = intArrayOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
            .map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel52 } }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) })
            .setProfileLevels(levels.toTypedArray())
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(DECODER).setCapabilities(capabilities).build())
        ShadowMediaCodec.addDecoder(DECODER, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> output.put(input) })
        // MediaCodecList keeps the list it read first; it is read again with the decoder (as ShadowMediaCodecList.reset does).
        ReflectionHelpers.setStaticField(MediaCodecList::class.java, "sAllCodecInfos", null)
        ReflectionHelpers.setStaticField(MediaCodecList::class.java, "sRegularCodecInfos", null)
    }

    private fun mimeType(file: File): String = when (file.extension.lowercase()) {
        "3gp" -> "video/3gpp"
        "mov" -> "video/quicktime"
        "webm" -> "video/webm"
        "mkv" -> "video/x-matroska"
        else -> "video/mp4"
    }
}
