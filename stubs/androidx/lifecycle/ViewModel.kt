package androidx.lifecycle

/** Stands in for lifecycle-viewmodel's ViewModel tag store (the real one keeps getTag/setTagIfAbsent non-public). */
open class ViewModel {
    private val tags = HashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T> b(key: String): T? = synchronized(tags) { tags[key] as T? }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> setTagIfAbsent(key: String, value: T): T = synchronized(tags) { tags.getOrPut(key) { value } as T }
}
