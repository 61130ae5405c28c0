/*
 * Produces shareable artifacts from the app's network state: a PNG card summarizing a Snapshot, a
 * ZIP of report entries, and result rows inflated into layouts. shareState renders the card on the
 * IO dispatcher and hands it to a share chooser through a FileProvider URI. saveReport gathers the
 * entries and then writes them with exportReports. Both files go into subdirectories of the cache
 * directory, and a failure while rendering or exporting comes back as false or null instead of
 * being thrown.
 */
package app.journal

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import labels.ModeLabels
import app.model.NetMode
import name.dortalio.netmode.NetModeApp
import name.dortalio.netmode.app.R
import name.dortalio.netmode.app.databinding.ItemRowBinding
import name.dortalio.netmode.app.databinding.ItemRowCompactBinding
import state.Snapshot
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object StateReports {



    suspend fun shareState(context: Context, snapshot: Snapshot): Boolean {

        // Any exception while drawing or writing becomes null, and the method returns false before
        // any intent is built.
        val image = withContext(Dispatchers.IO) { runCatching { createStateImage(context, snapshot) }.getOrNull() } ?: return false

        // The authority is the package name plus ".fileprovider", and the file must sit under a
        // path that this provider exposes, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", image)

        // The read-URI grant lets the app picked in the chooser open the content URI.
        val intent = Intent(Intent.ACTION_SEND)

            .setType("image/png")

            .putExtra(Intent.EXTRA_STREAM, uri)

            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_state)))

        return true

    }



    suspend fun saveReport(context: Context, app: NetModeApp): Boolean = try {

        // Entries are collected and written in two separate IO hops; an exception from either one
        // lands in the Throwable catch.
        val entries = withContext(Dispatchers.IO) { collectReportEntries(app) }

        withContext(Dispatchers.IO) { exportReports(context, entries) != null }

    } catch (ce: CancellationException) {

        // Cancellation is rethrown so the calling coroutine still stops; every other Throwable,
        // errors included, yields false.
        throw ce

    } catch (t: Throwable) {

        false

    }



    @JvmStatic
    fun createStateImage(context: Context, snapshot: Snapshot): File {

        // Render with day-mode resources regardless of the system night mode.
        val config = Configuration(context.resources.configuration).apply { uiMode = uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or Configuration.UI_MODE_NIGHT_NO }

        // Only the mode color below is read from this day-mode context; the text strings come from
        // the original context.
        val lightContext = context.createConfigurationContext(config)

        // The card is a fixed bitmap of 1080 by 620 pixels, and the text positions below are
        // absolute coordinates within it.
        val width = 1080

        val height = 620

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)

        canvas.drawColor(0xFFF8FAFC.toInt())

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        paint.color = 0xFF15243A.toInt()

        paint.textSize = 48f

        paint.isFakeBoldText = true

        canvas.drawText(context.getString(R.string.app_name), 64f, 108f, paint)

        // Any mode not listed falls to the neutral color.
        paint.color = lightContext.getColor(when (snapshot.mode) {

            NetMode.BLACKOUT -> R.color.mode_blackout

            NetMode.CAPTIVE_PORTAL -> R.color.mode_captive

            NetMode.WHITELIST -> R.color.mode_whitelist

            NetMode.GOV_ONLY -> R.color.mode_gov_only

            NetMode.FILTERED -> R.color.mode_filtered

            NetMode.NATIONAL -> R.color.mode_national

            NetMode.OPEN -> R.color.mode_open

            else -> R.color.mode_neutral

        })

        paint.textSize = 72f

        canvas.drawText(context.getString(ModeLabels.labelRes(snapshot.mode)), 64f, 230f, paint)

        paint.isFakeBoldText = false

        paint.color = 0xFF334155.toInt()

        paint.textSize = 36f

        // A missing summary or detail draws a dash instead of a label.
        val detail = snapshot.summary?.detail?.let { context.getString(ModeLabels.detailRes(it)) } ?: "—"

        canvas.drawText(detail, 64f, 330f, paint)

        // A checkedAt of zero or less means never checked; otherwise it is treated as epoch
        // milliseconds and printed as the locale's date followed by its time.
        val checked = if (snapshot.checkedAt > 0) {

            "${DateFormat.getDateFormat(context).format(Date(snapshot.checkedAt))} ${DateFormat.getTimeFormat(context).format(Date(snapshot.checkedAt))}"

        } else context.getString(R.string.label_never_checked)

        canvas.drawText(checked, 64f, 420f, paint)

        return try {

            val dir = File(context.cacheDir, "shared_reports").also { it.mkdirs(); CacheDirs.prepare(it) }

            // The file is named by the current time in milliseconds, so repeated shares normally
            // produce separate files.
            val file = File(dir, "netmode-state-${System.currentTimeMillis()}.png")

            FileOutputStream(file).use { stream -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream) }

            file

        } finally {

            // Recycling in finally frees the pixel memory whether or not the write succeeded; the
            // bitmap is not used after compress.
            bitmap.recycle()

        }

    }



    @JvmStatic
    fun exportReports(context: Context, entries: List<Pair<String, ByteArray>>): File? {

        return runCatching {

            val dir = File(context.cacheDir, "reports").also { it.mkdirs(); CacheDirs.prepare(it) }

            // A random UUID in the name keeps each export a distinct file.
            val file = File(dir, "netmode-report-1.3.0-${UUID.randomUUID()}.zip")

            // Entries are written in list order under the names given. Any I/O failure is
            // swallowed by runCatching, and the method then returns null.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(file), 8_192)).use { zip ->

                entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }

            }

            file

        }.getOrNull()

    }



    @JvmStatic
    fun addRow(parent: LinearLayout, title: String, value: String, dotColor: Int, monospace: Boolean = false) {

        val inflater = LayoutInflater.from(parent.context)

        val row: LinearLayout

        val dot: View

        val titleView: TextView

        val valueView: TextView

        // The monospace flag only selects the compact row binding; both bindings expose the same
        // four views.
        if (monospace) {

            val binding = ItemRowCompactBinding.inflate(inflater, parent, false)

            row = binding.root; dot = binding.rowDot; titleView = binding.rowTitle; valueView = binding.rowValue

        } else {

            val binding = ItemRowBinding.inflate(inflater, parent, false)

            row = binding.root; dot = binding.rowDot; titleView = binding.rowTitle; valueView = binding.rowValue

        }

        titleView.text = title

        // The value text takes the dot color only when it equals the fail or partial probe color,
        // so other rows keep the layout's own text color.
        valueView.apply { text = value; if (dotColor == parent.context.getColor(R.color.probe_fail) || dotColor == parent.context.getColor(R.color.probe_partial)) setTextColor(dotColor) }

        // mutate gives this row its own drawable state, so tinting it does not change the dots of
        // other rows that share the background.
        dot.background?.mutate()?.setTint(dotColor)

        parent.addView(row, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

    }

}
