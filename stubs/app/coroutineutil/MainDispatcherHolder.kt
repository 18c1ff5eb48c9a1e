package app.coroutineutil

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/** Stands in for the coroutine library's main-dispatcher holder; hands on to Dispatchers.Main (kotlinx-coroutines-android). */
object MainDispatcherHolder {
    @JvmField val dispatcher = Main()

    class Main {
        fun immediate(): CoroutineContext = Dispatchers.Main.immediate
    }
}
