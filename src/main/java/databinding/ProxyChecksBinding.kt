package databinding

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toolbar

/** The views of activity_proxy_checks, bound by ProxyChecksActivity. */
class ProxyChecksBinding(
    val root: LinearLayout,
    val content: View,
    val forgetProxy: Button,
    val progress: ProgressBar,
    val proxyHost: EditText,
    val proxyHttp: RadioButton,
    val proxyPassword: EditText,
    val proxyPort: EditText,
    val proxySocks: RadioButton,
    val proxyType: RadioGroup,
    val proxyUser: EditText,
    val rememberProxy: CheckBox,
    val results: LinearLayout,
    val runProxy: Button,
    val summary: TextView,
    val toolbar: Toolbar
)
