package com.google.android.gms.internal.measurement

/**
 * Stands in for Play services measurement's evaluator (its scope of variables): a name bound in the scope
 * evaluates to its value, any other value to itself.
 */
class Cache(private val variables: Map<String, zzap> = emptyMap()) {
    fun zzb(expression: zzap): zzap = variables[expression.zzi()] ?: expression
}
