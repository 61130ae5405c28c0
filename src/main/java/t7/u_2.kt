package t7

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob

object u_2 {
    /** A job whose children fail on their own without cancelling the others. */
    @JvmStatic
    fun c(): CompletableJob = SupervisorJob()
}
