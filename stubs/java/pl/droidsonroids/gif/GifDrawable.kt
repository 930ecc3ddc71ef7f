// Stand-in for pl.droidsonroids.gif.GifDrawable: the served library's native decoder cannot load on
// a JVM. It shows the GIF's first frame and reports the sum of its frame delays as its duration.
package pl.droidsonroids.gif

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable

class GifDrawable private constructor(resources: Resources, bytes: ByteArray) :
    BitmapDrawable(resources, BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) {

    constructor(resources: Resources, id: Int) : this(resources, resources.openRawResource(id).use { it.readBytes() })

    /** The sum of the frame delays, in milliseconds */
    val duration: Int = frameDelaysMillis(bytes)

    var isPlaying = true
        private set
    var isRecycled = false
        private set

    fun stop() {
        isPlaying = false
    }

    fun reset() {
        if (!isRecycled) isPlaying = true
    }

    fun recycle() {
        isPlaying = false
        isRecycled = true
    }

    private companion object {
        /** Walks the GIF blocks and adds up the delays of the graphic control extensions */
        fun frameDelaysMillis(gif: ByteArray): Int {
            fun u8(i: Int) = gif[i].toInt() and 0xff
            fun skipSubBlocks(start: Int): Int {
                var i = start
                while (i < gif.size && u8(i) != 0) i += u8(i) + 1
                return i + 1
            }
            fun colorTableSize(flags: Int) = if (flags and 0x80 != 0) 3 * (1 shl ((flags and 7) + 1)) else 0
            var total = 0
            var i = 13 + colorTableSize(u8(10))
            while (i < gif.size) {
                when (u8(i)) {
                    0x21 -> {
                        if (u8(i + 1) == 0xF9) total += (u8(i + 4) or (u8(i + 5) shl 8)) * 10
                        i = skipSubBlocks(i + 2)
                    }
                    0x2C -> i = skipSubBlocks(i + 11 + colorTableSize(u8(i + 9)))
                    else -> return total
                }
            }
            return total
        }
    }
}
