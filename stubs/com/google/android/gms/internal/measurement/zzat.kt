package com.google.android.gms.internal.measurement

/** Stands in for Play services measurement's string value; a call names its function with one. */
class zzat(@JvmField val zza: String) : zzap {
    override fun zzi() = zza
}
