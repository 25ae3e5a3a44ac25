/*
 * Converts dp and sp values to pixels from the context's display metrics. dipToPx, dpToPx,
 * dpToPixels and dpToPixelSize all compute the same value.
 */
package app.cardreader

import android.content.Context

/**
 * 像素转换类
 */
class DensityConverter(private val context: Context) {

    /**
     * dp转像素
     */
    fun dipToPx(dpValue: Int): Int {
        val scale: Float = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds positive results to the nearest pixel. For example,
        // 10dp at density 2.75 gives 27.5 + 0.5, which becomes 28.
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * sp转像素
     */
    fun spToPx(spValue: Int): Int {
        // sp also scales with the user's font size. For example, 14sp at density 2 and fontScale
        // 1.15 gives 32.2 + 0.5, which becomes 32.
        val scale: Float =
            context.resources.displayMetrics.density * context.resources.configuration.fontScale
        return (spValue * scale + 0.5f).toInt()
    }

    /**
     * dp转像素
     */
    fun dpToPx(dpValue: Int): Int {
        val scale: Float = context.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * dp转像素
     */
    fun dpToPixels(dpValue: Int): Int {
        val scale: Float = context.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    // dp转像素
    fun dpToPixelSize(dpValue: Int): Int {
        val scale: Float = context.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }


}
