/*
 * Checks static helpers of AppCompatHintHelper under Robolectric: coroutine scopes, a carrier
 * label, an editor hint taken from an ancestor view, small math, an interruptible sleep, member
 * calls on a script object, and point and segment checks on integer pairs.
 */
package androidx.appcompat.widget

import android.content.Context
import android.telephony.TelephonyManager
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import androidx.lifecycle.ViewModel
import com.google.android.apps.gmm.map.api.model.zzv
import com.google.android.gms.internal.measurement.Cache
import com.google.android.gms.internal.measurement.zzai
import com.google.android.gms.internal.measurement.zzal
import com.google.android.gms.internal.measurement.zzap
import com.google.android.gms.internal.measurement.zzat
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppCompatHintHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun scopesKeepTheirJobAndAreCachedOnTheViewModel() {
        // A scope built from a Job keeps that very Job, while a context that has none still gets
        // one.
        val job = Job()
        assertSame(job, AppCompatHintHelper.coroutineScopeOf(job).coroutineContext[Job])
        assertNotNull(AppCompatHintHelper.coroutineScopeOf(EmptyCoroutineContext).coroutineContext[Job])
        // Asking twice for the same ViewModel gives the same scope instance, so the scope is kept
        // with the ViewModel and not made anew.
        val viewModel = ViewModel()
        assertSame(AppCompatHintHelper.viewModelScope(viewModel), AppCompatHintHelper.viewModelScope(viewModel))
    }

    @Test
    fun carrierLabelJoinsSimAndNetworkNames() {
        val manager = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Each call writes both names into the shadow before reading the label, so every case
        // starts from exactly the pair it gives.
        val label = { sim: String, network: String ->
            shadowOf(manager).setSimOperatorName(sim)
            shadowOf(manager).setNetworkOperatorName(network)
            AppCompatHintHelper.carrierLabel(manager)
        }
        // Different names are joined with " | ". A name equal to the other or blank is dropped,
        // and two empty names give an empty label.
        assertEquals("A | B", label("A", "B"))
        assertEquals("A", label("A", "A"))
        assertEquals("A", label("A", " "))
        assertEquals("B", label("", "B"))
        assertEquals("", label("", ""))
    }

    class HintFrame(context: Context) : FrameLayout(context), c1_2 {
        override fun a(): CharSequence = "hint"
    }

    @Test
    fun theNearestAncestorHintFillsAnEmptyEditorHint() {
        val field = View(app)
        // The field sits in a plain FrameLayout, which sits in a HintFrame, so the search has to
        // pass a parent without a hint to reach one.
        FrameLayout(app).also { HintFrame(app).addView(it) }.addView(field)
        val connection = BaseInputConnection(field, false)
        val info = EditorInfo()
        assertSame(connection, AppCompatHintHelper.onCreateInputConnection(connection, info, field))
        assertEquals("hint", info.hintText)
        // An editor that already has a hint keeps it.
        info.hintText = "own"
        AppCompatHintHelper.onCreateInputConnection(connection, info, field)
        assertEquals("own", info.hintText)
    }

    @Test
    fun distLerpAndAnInterruptedSleep() {
        // Distance from (0,0) to (3,4) is 5, the 3-4-5 triangle; lerp goes a quarter of the way
        // from 10 to 20, which gives 12.5.
        assertEquals(5f, AppCompatHintHelper.dist(0f, 0f, 3f, 4f), 0f)
        assertEquals(12.5f, AppCompatHintHelper.lerp(10f, 20f, 0.25f), 0f)
        Thread.currentThread().interrupt()
        val start = System.nanoTime()
        AppCompatHintHelper.sleep(10_000)
        // Sleep returned early, yet the flag is still set; Thread.interrupted() also clears it, so
        // later tests on this thread do not start out interrupted.
        assertTrue(Thread.interrupted())
        assertTrue(System.nanoTime() - start < 5_000_000_000L)
    }

    @Test
    fun functionCallsAndHasOwnProperty() {
        val twice = zzai { args -> zzat(args[0].zzi() + args[0].zzi()) }
        val obj = zzal(mapOf("twice" to twice, "name" to zzat("n")))
        val scope = Cache(mapOf("x" to zzat("ab")))
        // The argument x is looked up in scope before the call, so twice receives ab and returns
        // abab.
        assertEquals("abab", AppCompatHintHelper.zza(obj, zzat("twice"), scope, mutableListOf<zzap>(zzat("x"))).zzi())
        // name, a key of obj, gives zzk, while x, held only by scope, gives zzl.
        assertSame(zzap.zzk, AppCompatHintHelper.zza(obj, zzat("hasOwnProperty"), scope, mutableListOf<zzap>(zzat("name"))))
        assertSame(zzap.zzl, AppCompatHintHelper.zza(obj, zzat("hasOwnProperty"), scope, mutableListOf<zzap>(zzat("x"))))
        // A missing argument, a call on name (which holds no function) and an unknown member all
        // throw.
        assertThrows(IllegalArgumentException::class.java) { AppCompatHintHelper.zza(obj, zzat("hasOwnProperty"), scope, mutableListOf()) }
        assertThrows(IllegalArgumentException::class.java) { AppCompatHintHelper.zza(obj, zzat("name"), scope, mutableListOf()) }
        assertThrows(IllegalArgumentException::class.java) { AppCompatHintHelper.zza(obj, zzat("other"), scope, mutableListOf()) }
    }

    @Test
    fun segmentsPointsAndTheRayStep() {
        // The 65536 case below needs wide arithmetic: 65536 * 65536 is 4294967296, exactly 2^32,
        // which a 32-bit Int wraps to 0.
        assertTrue(AppCompatHintHelper.zzb(zzv(0, 0), zzv(4, 4), zzv(2, 2)))
        assertFalse(AppCompatHintHelper.zzb(zzv(0, 0), zzv(4, 4), zzv(2, 3)))
        // 65536 * 65536 is past the Int range.
        assertFalse(AppCompatHintHelper.zzb(zzv(0, 0), zzv(65536, 65536), zzv(65536, 0)))
        // Read as x,y pairs, these cases are crossing diagonals, parallel segments apart,
        // collinear segments that overlap, and collinear segments with a gap.
        assertTrue(AppCompatHintHelper.zza(zzv(0, 0), zzv(2, 2), zzv(0, 2), zzv(2, 0)))
        assertFalse(AppCompatHintHelper.zza(zzv(0, 0), zzv(2, 2), zzv(3, 0), zzv(5, 2)))
        assertTrue(AppCompatHintHelper.zza(zzv(0, 0), zzv(4, 4), zzv(2, 2), zzv(6, 6)))
        assertFalse(AppCompatHintHelper.zza(zzv(0, 0), zzv(4, 4), zzv(5, 5), zzv(6, 6)))
        assertTrue(AppCompatHintHelper.zza(zzv(0, 0), zzv(10, 10), zzv(5, 0)))
        assertFalse(AppCompatHintHelper.zza(zzv(0, 0), zzv(10, 10), zzv(5, 10)))
        assertFalse(AppCompatHintHelper.zza(zzv(0, 0), zzv(10, 10), zzv(11, 5)))
    }
}
