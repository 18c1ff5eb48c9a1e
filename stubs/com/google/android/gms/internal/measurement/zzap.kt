package com.google.android.gms.internal.measurement

/** Stands in for Play services measurement's script value: a value of the expression interpreter, read as text by zzi(). */
fun interface zzap {
    fun zzi(): String

    companion object {
        @JvmField val zzk: zzap = zzap { "true" }
        @JvmField val zzl: zzap = zzap { "false" }
    }
}
