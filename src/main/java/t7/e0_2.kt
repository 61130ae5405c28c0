package t7

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object e0_2 {
    /** The background dispatcher for blocking network and disk work. */
    @JvmField
    val a: CoroutineDispatcher = Dispatchers.IO
}
