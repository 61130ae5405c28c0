package e1

object w_2 {
    /** A colour written as 0xAARRGGBB to the ARGB Int that views and paints take. */
    @JvmStatic
    fun s(color: Long): Int = color.toInt()
}
