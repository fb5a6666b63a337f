/*
 * Joins the trimmed manufacturer and model, dropping blanks and duplicates, into one device label,
 * or "Android" when nothing is left.
 */
package xyz.zalrebex.app

import android.os.Build

object AndroidDeviceInfo {
  fun sourceDeviceName(): String = buildList {
    add(Build.MANUFACTURER.orEmpty().trim())
    add(Build.MODEL.orEmpty().trim())
  }.filter { it.isNotBlank() }
    .distinct()
    .joinToString(separator = " ")
    .ifBlank { "Android" }
}
