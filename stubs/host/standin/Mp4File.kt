/*
 * Builds the file in memory through box and fullBox, which write their body first and then prefix
 * it with the 8-byte size and type, so nested boxes are nested calls. write works out the frame
 * count (12000 ms gives 300 frames, the last one 40 ms long). It builds moov once only to learn
 * its size, then again with stco pointing past ftyp, moov and the mdat header at the first sample;
 * all frames lie in one chunk of identical samples. Bits packs the SPS and PPS with exp-Golomb
 * codes, and nal wraps each one.
 */
package standin

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File

/**
 * Stand-in for a camera recording (no camera, encoder or media files here): writes a small but well-formed MP4
 * of one H.264 (avc1) video track of the given length and size, 25 frames a second, for [PhoneVideos]. Its SPS
 * is real (baseline profile, the size in macroblocks with cropping), so extractors read the true format; the
 * frames' slices are a few placeholder bytes, which only a stand-in decoder (Robolectric's ShadowMediaCodec)
 * takes. Every frame is a sync frame, so seeking lands anywhere.
 */
object Mp4File {
    private const val TIMESCALE = 1000
    private const val FRAME_MS = 40
    private val SLICE = byteArrayOf(0x65, 0x88.toByte(), 0x84.toByte(), 0x00, 0x33, 0xFF.toByte())

    fun write(file: File, durationMs: Long, width: Int, height: Int) {
        val frames = maxOf(1, ((durationMs + FRAME_MS - 1) / FRAME_MS).toInt())
        val lastMs = (durationMs - (frames - 1).toLong() * FRAME_MS).toInt().coerceAtLeast(1)
        val sample = bytes { writeInt(SLICE.size); write(SLICE) }
        val ftyp = box("ftyp") { writeBytes("isom"); writeInt(0x200); writeBytes("isomiso2avc1mp41") }
        fun moov(mdatAt: Int) = box("moov") {
            write(fullBox("mvhd", 0, 0) {
                writeInt(0); writeInt(0); writeInt(TIMESCALE); writeInt(durationMs.toInt())
                writeInt(0x00010000); writeShort(0x0100); write(ByteArray(10)); matrix(); write(ByteArray(24)); writeInt(2)
            })
            write(box("trak") {
                write(fullBox("tkhd", 0, 3) {
                    writeInt(0); writeInt(0); writeInt(1); writeInt(0); writeInt(durationMs.toInt())
                    write(ByteArray(8)); writeShort(0); writeShort(0); writeShort(0); writeShort(0); matrix()
                    writeInt(width shl 16); writeInt(height shl 16)
                })
                write(box("mdia") {
                    write(fullBox("mdhd", 0, 0) {
                        writeInt(0); writeInt(0); writeInt(TIMESCALE); writeInt(durationMs.toInt()); writeShort(0x55C4); writeShort(0)
                    })
                    write(fullBox("hdlr", 0, 0) { writeInt(0); writeBytes("vide"); write(ByteArray(12)); writeBytes("VideoHandler\u0000") })
                    write(box("minf") {
                        write(fullBox("vmhd", 0, 1) { write(ByteArray(8)) })
                        write(box("dinf") { write(fullBox("dref", 0, 0) { writeInt(1); write(fullBox("url ", 0, 1) {}) }) })
                        write(box("stbl") {
                            write(fullBox("stsd", 0, 0) { writeInt(1); write(avc1(width, height)) })
                            write(fullBox("stts", 0, 0) {
                                if (frames > 1) { writeInt(2); writeInt(frames - 1); writeInt(FRAME_MS) } else writeInt(1)
                                writeInt(1); writeInt(lastMs)
                            })
                            write(fullBox("stsc", 0, 0) { writeInt(1); writeInt(1); writeInt(frames); writeInt(1) })
                            write(fullBox("stsz", 0, 0) { writeInt(sample.size); writeInt(frames) })
                            write(fullBox("stco", 0, 0) { writeInt(1); writeInt(mdatAt) })
                        })
                    })
                })
            })
        }
        val moovSize = moov(0).size
        file.outputStream().buffered().use { out ->
            out.write(ftyp)
            out.write(moov(ftyp.size + moovSize + 8))
            DataOutputStream(out).apply { writeInt(8 + sample.size * frames); writeBytes("mdat"); flush() }
            repeat(frames) { out.write(sample) }
        }
    }

    private fun avc1(width: Int, height: Int): ByteArray {
        val sps = nal(0x67, sps(width, height))
        val pps = nal(0x68, pps())
        return box("avc1") {
            write(ByteArray(6)); writeShort(1); write(ByteArray(16)); writeShort(width); writeShort(height)
            writeInt(0x00480000); writeInt(0x00480000); writeInt(0); writeShort(1); write(ByteArray(32)); writeShort(0x18); writeShort(-1)
            write(box("avcC") {
                writeByte(1); writeByte(sps[1].toInt()); writeByte(sps[2].toInt()); writeByte(sps[3].toInt()); writeByte(0xFF); writeByte(0xE1)
                writeShort(sps.size); write(sps); writeByte(1); writeShort(pps.size); write(pps)
            })
        }
    }

    /** Baseline profile, level 4.0, frame_num and POC type 2, one reference frame, cropped to the size. */
    private fun sps(width: Int, height: Int): ByteArray = Bits().apply {
        val mbWidth = (width + 15) / 16
        val mbHeight = (height + 15) / 16
        u(8, 66); u(8, 0xC0); u(8, 40)
        ue(0); ue(0); ue(2); ue(1); u(1, 0)
        ue(mbWidth - 1); ue(mbHeight - 1)
        u(1, 1); u(1, 1)
        val cropRight = (mbWidth * 16 - width) / 2
        val cropBottom = (mbHeight * 16 - height) / 2
        if (cropRight > 0 || cropBottom > 0) { u(1, 1); ue(0); ue(cropRight); ue(0); ue(cropBottom) } else u(1, 0)
        u(1, 0)
    }.trailing()

    private fun pps(): ByteArray = Bits().apply {
        ue(0); ue(0); u(1, 0); u(1, 0); ue(0); ue(0); ue(0); u(1, 0); u(2, 0); se(0); se(0); se(0); u(1, 1); u(1, 0); u(1, 0)
    }.trailing()

    /** A NAL unit: its header byte and the payload with emulation prevention bytes. */
    private fun nal(header: Int, rbsp: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(header)
        var zeros = 0
        for (b in rbsp) {
            val v = b.toInt() and 0xFF
            if (zeros >= 2 && v <= 3) { out.write(3); zeros = 0 }
            out.write(v)
            zeros = if (v == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    private class Bits {
        private val out = ByteArrayOutputStream()
        private var current = 0
        private var count = 0

        fun u(n: Int, value: Int) {
            for (i in n - 1 downTo 0) {
                current = (current shl 1) or ((value shr i) and 1)
                if (++count == 8) { out.write(current); current = 0; count = 0 }
            }
        }

        fun ue(value: Int) {
            val v = value + 1
            val bits = 32 - Integer.numberOfLeadingZeros(v)
            u(bits - 1, 0)
            u(bits, v)
        }

        fun se(value: Int) = ue(if (value > 0) 2 * value - 1 else -2 * value)

        fun trailing(): ByteArray {
            u(1, 1)
            while (count != 0) u(1, 0)
            return out.toByteArray()
        }
    }

    private fun bytes(body: DataOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().also { DataOutputStream(it).apply(body).flush() }.toByteArray()

    private fun box(type: String, body: DataOutputStream.() -> Unit): ByteArray {
        val content = bytes(body)
        return bytes { writeInt(8 + content.size); writeBytes(type); write(content) }
    }

    private fun fullBox(type: String, version: Int, flags: Int, body: DataOutputStream.() -> Unit): ByteArray =
        box(type) { writeInt((version shl 24) or flags); body() }

    private fun DataOutputStream.matrix() {
        for (v in intArrayOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000)) writeInt(v)
    }
}
