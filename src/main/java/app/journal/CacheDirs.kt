package app.journal

import java.io.File

object CacheDirs {
    /** Empties a cache folder of earlier outputs before a new one is written into it. */
    fun prepare(dir: File) {
        dir.listFiles()?.forEach { it.delete() }
    }
}
