package com.google.android.gms.internal.measurement

/** Stands in for Play services measurement's object value: its named properties. */
class zzal(private val properties: Map<String, zzap>) {
    fun zzt(name: String) = properties.containsKey(name)

    fun zzf(name: String): zzap = properties.getValue(name)
}
