package androidx.appcompat.widget

/** Stands in for AppCompat's "view with a hint" interface: a() gives the hint a descendant's EditorInfo takes. */
interface c1_2 {
    fun a(): CharSequence?
}
