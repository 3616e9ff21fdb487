package com.tordavex.cso.staff.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

// The picked file's own name, when its provider gives one.
internal fun Context.queryDisplayName(uri: Uri): String? =
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
