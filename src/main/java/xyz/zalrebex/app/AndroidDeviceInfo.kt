package xyz.zalrebex.app

import android.os.Build

object AndroidDeviceInfo {
  fun sourceDeviceName(): String = buildList {
    val manufacturer = Build.MANUFACTURER.orEmpty().trim()
    val model = Build.MODEL.orEmpty().trim()
    
    add(manufacturer)
    add(model)
  }.filter { it.isNotBlank() }
    .distinct()
    .joinToString(separator = " ")
    .ifBlank { "Android" }
}
