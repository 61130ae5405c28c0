// Stand-in for Material Components' MaterialAlertDialogBuilder: the material AAR does not resolve
// under Maven and needs AGP's resource merging, so this is the framework AlertDialog.Builder under
// that name, with the framework's dialog look.
package com.google.android.material.dialog

import android.app.AlertDialog
import android.content.Context

/**
 * Only the one-argument constructor exists here, unlike Material's class, which also takes a theme
 * overlay resource; create() gives an android.app.AlertDialog, not the AppCompat one.
 */
open class MaterialAlertDialogBuilder(context: Context) : AlertDialog.Builder(context)
