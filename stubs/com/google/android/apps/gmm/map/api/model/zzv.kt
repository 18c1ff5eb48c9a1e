package com.google.android.apps.gmm.map.api.model

/** Stands in for the maps library's integer point: zza is x, zzb is y. */
class zzv(@JvmField val zza: Int, @JvmField val zzb: Int)
