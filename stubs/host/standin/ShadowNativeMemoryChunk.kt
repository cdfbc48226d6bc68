package standin

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Robolectric shadow of Fresco's NativeMemoryChunk, in place of its native library (libimagepipeline.so, built
 * for phones only): the chunk's memory is a Java byte array kept under a made-up address. Fresco keeps the
 * encoded bytes of the images it loads (the filters' and styles' thumbnails) in these chunks. Registered in
 * robolectric.properties.
 */
@Implements(className = "com.facebook.imagepipeline.memory.NativeMemoryChunk", isInAndroidSdk = false)
class ShadowNativeMemoryChunk {
    companion object {
        private val memory = ConcurrentHashMap<Long, ByteArray>()
        private val next = AtomicLong(0x1000)

        /** Skips the loading of the native library. */
        @JvmStatic
        @Implementation
        fun __staticInitializer__() {
        }

        /** An address is the start of its block; offsets into it are kept in the low 32 bits. */
        private fun block(address: Long) = memory.getValue(address and 0xffffffff.inv())

        private fun offset(address: Long) = (address and 0xffffffff).toInt()

        @JvmStatic
        @Implementation
        fun nativeAllocate(size: Int): Long = (next.incrementAndGet() shl 32).also { memory[it] = ByteArray(size) }

        @JvmStatic
        @Implementation
        fun nativeFree(address: Long) {
            memory.remove(address)
        }

        @JvmStatic
        @Implementation
        fun nativeCopyToByteArray(address: Long, array: ByteArray, offset: Int, count: Int) {
            System.arraycopy(block(address), offset(address), array, offset, count)
        }

        @JvmStatic
        @Implementation
        fun nativeCopyFromByteArray(address: Long, array: ByteArray, offset: Int, count: Int) {
            System.arraycopy(array, offset, block(address), offset(address), count)
        }

        @JvmStatic
        @Implementation
        fun nativeMemcpy(to: Long, from: Long, count: Int) {
            System.arraycopy(block(from), offset(from), block(to), offset(to), count)
        }

        @JvmStatic
        @Implementation
        fun nativeReadByte(address: Long): Byte = block(address)[offset(address)]
    }
}
