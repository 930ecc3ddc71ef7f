package com.fenletor.gobot_temi.other

import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import com.orhanobut.logger.Logger

class Utils {
    companion object {
        /**
         * Set font size for a given path in string
         *
         * @param msg  e.g. "back to docking position(E05)" "docking position" is the path string
         * @param path     the string on the text to change its font size
         * @param fontSizeInPixel the size after change
         * @return a spannable string with font size applied
         */
        fun setFontSizeForPath(msg: String, path: String, fontSizeInPixel: Int): SpannableString {
            val spannableString = SpannableString(msg)
            try {
                // If path is absent, indexOf gives -1 and setSpan throws; the error is logged and
                // unstyled text returned.
                val pathStartIndex = msg.indexOf(path)
                val pathEndIndex = pathStartIndex + path.length
                // Only the first occurrence is resized; "docking" in "back to docking position"
                // spans 8 to 15.
                spannableString.setSpan(AbsoluteSizeSpan(fontSizeInPixel),
                        pathStartIndex, pathEndIndex, 0)
            } catch (e: Exception) {
                Logger.e(e.toString())
            }

            return spannableString
        }
    }
}
