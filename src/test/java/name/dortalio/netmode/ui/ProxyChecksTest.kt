package name.dortalio.netmode.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProxyChecksTest {
    @Test
    fun opensFromItsLayoutWithEveryBoundView() {
        val activity = Robolectric.buildActivity(ProxyChecksActivity::class.java).setup().get()
        val binding = activity.binding
        assertEquals(binding.root, activity.requireViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))
        assertNotNull(binding.toolbar)
        assertEquals(name.dortalio.netmode.app.R.id.proxyHttp, binding.proxyType.checkedRadioButtonId)
    }
}
