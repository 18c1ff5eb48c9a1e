package com.google.android.gms.internal.measurement

/** Stands in for Play services measurement's function value: evaluates the arguments, then applies its body to them. */
class zzai(private val body: (List<zzap>) -> zzap) : zzap {
    fun zza(calculator: Cache, args: List<zzap>): zzap = body(args.map(calculator::zzb))

    override fun zzi() = "function"
}
