/*
 * Checks that the promotion video keeps the literal id 2131623936 that the code writes in place of
 * R.raw.promotion_video. It also checks that reading that id gives the same bytes as the video
 * file in the source resources.
 */
package com.fenletor.gobot_temi

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class ResourcesTest : AppTest() {
    @Test
    fun bundledVideoHasTheIdTheCodeWrites() {
        assertEquals(2131623936, R.raw.promotion_video)
        val bytes = app.resources.openRawResource(2131623936).use { it.readBytes() }
        assertArrayEquals(File(com.fenletor.gobot_temi.host.AndroidHost.baseDir, "src/main/res/raw/promotion_video.mp4").readBytes(), bytes)
    }
}
