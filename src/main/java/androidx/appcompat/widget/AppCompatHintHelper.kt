package androidx.appcompat.widget

import android.telephony.TelephonyManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import com.google.android.gms.internal.measurement.Cache
import androidx.lifecycle.ViewModel
import androidx.lifecycle.d_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob as RootJob
import kotlinx.coroutines.CoroutineScope as ContextScope
import app.coroutineutil.MainDispatcherHolder
import com.google.android.apps.gmm.map.api.model.zzv
import com.google.android.gms.internal.measurement.zzai
import com.google.android.gms.internal.measurement.zzal
import com.google.android.gms.internal.measurement.zzap
import com.google.android.gms.internal.measurement.zzat
import kotlin.coroutines.CoroutineContext

object AppCompatHintHelper {

    @JvmStatic
    fun coroutineScopeOf(context: CoroutineContext): CoroutineScope {
        // Adds a new job only when the context has no Job, so an existing Job is kept and governs
        // the scope.
        val contextWithJob = if (context[Job.Key] != null) context else context + Job()
        return ContextScope(contextWithJob)
    }

    @JvmStatic
    fun carrierLabel(telephonyManager: TelephonyManager): String {
        // Carrier label. When both names are present and differ, the result is "SIM | network",
        // e.g. "A | B". When they are equal, one name is used. If only one is present, that one is
        // returned. If neither is present, the result is an empty string.
        return when {
            !telephonyManager.networkOperatorName.isNullOrBlank() && !telephonyManager.simOperatorName.isNullOrBlank() -> {
                if (telephonyManager.networkOperatorName != telephonyManager.simOperatorName) {
                    "${telephonyManager.simOperatorName} | ${telephonyManager.networkOperatorName}"
                } else {
                    telephonyManager.networkOperatorName
                }
            }

            telephonyManager.simOperatorName.isNullOrBlank().not() -> {
                telephonyManager.simOperatorName
            }

            telephonyManager.networkOperatorName.isNullOrBlank().not() -> {
                telephonyManager.networkOperatorName
            }

            else -> {
                ""
            }
        }
    }

    @JvmStatic
    fun viewModelScope(viewModel: ViewModel): CoroutineScope {
        val key = "androidx.lifecycle.ViewModelCoroutineScope" + ".JOB_KEY"

        // The scope is created once and cached on the ViewModel under this key, so later calls
        // return the same scope.
        val scope: CoroutineScope? = viewModel.b(key)

        return scope ?: viewModel.setTagIfAbsent(
            key,
            d_2(
                RootJob(null) + MainDispatcherHolder.dispatcher.immediate()
            )
        )
    }

    @JvmStatic
    fun onCreateInputConnection(
        initial: InputConnection?, editorInfo: EditorInfo,
        root: View?
    ): InputConnection? {
        // Leaves the connection untouched when it is null or when a hint is already set.
        if (initial == null || editorInfo.hintText != null) {
            return initial
        }
        var v = root
        // Walks up the ancestors, starting with the parent, not root itself. The nearest c1_2
        // supplies the hint.
        while (v?.parent is View) {
            v = v.parent as View
            if (v is c1_2) {
                editorInfo.hintText = v.a()
                return initial
            }
        }
        return initial
    }

    @JvmStatic
    fun dist(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = (x2 - x1).toDouble()
        val dy = (y2 - y1).toDouble()
        // hypot avoids overflow when squaring. For example, (0,0) to (3,4) gives 5.
        return kotlin.math.hypot(dx, dy).toFloat()
    }

    @JvmStatic
    fun sleep(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so callers still see the interruption. The sleep ends
            // early.
            Thread.currentThread().interrupt()
        }
    }

    @JvmStatic
    fun zza(zzal: zzal, value: zzap, calculator: Cache, function: MutableList<zzap>): zzap {
        // value must be a zzat, or a ClassCastException is thrown.
        val functionCall = value as zzat
        return if (zzal.zzt(functionCall.zza)) {
            val name = zzal.zzf(functionCall.zza)
            if (name is zzai) {
                name.zza(calculator, function)
            } else {
                throw IllegalArgumentException(String.format("%s is not a function", functionCall.zza))
            }
        } else if ("hasOwnProperty" == functionCall.zza) {
            OperationArguments.checkCount("hasOwnProperty", 1, function)
            // Tests the first argument. The result is zzk when present and zzl otherwise.
            if (zzal.zzt(calculator.zzb(function[0]).zzi())) zzap.zzk else zzap.zzl
        } else {
            throw IllegalArgumentException(String.format("Object has no function %s", functionCall.zza))
        }
    }

    // Whether r lies on the segment from p to q: inside its bounding box and collinear with it.
    // The cross products are taken in long values so large coordinates do not overflow.
    @JvmStatic
    fun zzb(p: zzv, q: zzv, r: zzv): Boolean {
        return (
                (r.zza <= Math.max(p.zza, q.zza) && r.zza >= Math.min(p.zza, q.zza)) &&
                        (r.zzb <= Math.max(p.zzb, q.zzb) && r.zzb >= Math.min(p.zzb, q.zzb)) &&
                        (r.zza - p.zza).toLong() * (q.zzb - p.zzb) == (q.zza - p.zza).toLong() * (r.zzb - p.zzb)
                )
    }

    /**
     * Intersection test between two line segments
     *
     * @param p1 start of first line segment
     * @param p2 end of first line segment
     * @param p3 start of second line segment
     * @param p4 end of second line segment
     * @return boolean true if line segments intersect
     */
    @JvmStatic
    fun zza(p1: zzv, p2: zzv, p3: zzv, p4: zzv): Boolean {
        // a,b is the direction of the first segment, c,d the direction of the second, and e,f the
        // offset from p1 to p3. For (0,0)-(2,2) against (0,2)-(2,0), det = 8 and s = t = 0.5.
        val a = p2.zza - p1.zza
        val b = p2.zzb - p1.zzb
        val c = p4.zza - p3.zza
        val d = p4.zzb - p3.zzb

        val e = p3.zza - p1.zza
        val f = p3.zzb - p1.zzb

        // The determinant is computed in long values so large coordinates do not overflow.
        val det = c.toLong() * b - d.toLong() * a

        // A zero determinant means the segments are parallel or collinear.
        return if (det == 0L) {
            // p3 coincides with p1, so the segments share an endpoint.
            if (e == 0 && f == 0) {
                return true
            }
            // A zero cross product of e,f with a,b puts p3 on the first segment's line, making the
            // segments collinear.
            if ((e.toLong() * b - f.toLong() * a) == 0L) {
                // collinear segments
                if (a == 0 && b == 0) {
                    // first segment is a single point. Check if that point lies on the other segment
                    return zzb(p3, p4, p1)
                } else if (c == 0 && d == 0) {
                    // other segment is single point. Check if that point lies on this segment
                    return zzb(p1, p2, p3)
                } else {
                    // Check if one segment has endpoint inside the other segment
                    return zzb(p1, p2, p3) ||
                            zzb(p1, p2, p4) ||
                            zzb(p3, p4, p1) ||
                            zzb(p3, p4, p2)
                }
            } else {
                // No intersection
                return false
            }
        } else {
            // s and t give where the intersection lies along each segment:
            //   * If s < 0 or s > 1 then no intersection (off the bounds of this segment)
            //   * If t < 0 or t > 1 then no intersection (off the bounds of the other segment)
            val s: Double = (a.toLong() * f - e.toLong() * b).toDouble() / det
            // The bounds are inclusive, so touching at an endpoint counts as an intersection.
            if (s < 0 || s > 1) {
                return false
            }
            val t: Double = (e.toLong() * d - f.toLong() * c).toDouble() / -det
            if (t < 0 || t > 1) {
                return false
            }
            // Reaching here we know that both `s` and `t` are the range [0, 1]
            // Therefore we know that there is an intersection
            return true
        }
    }

    // Whether p lies to one side of the line from l1 to l2, within the line's x range.
    @JvmStatic
    fun zza(l1: zzv, l2: zzv, p: zzv): Boolean {
        val x1 = l1.zza
        val y1 = l1.zzb
        val x2 = l2.zza
        val y2 = l2.zzb
        val x = p.zza
        val y = p.zzb
        val ret: Boolean
        // Both endpoint y values are at most y.
        if (y1 <= y && y2 <= y) {
            ret = false
        } else if (x >= x1 && x >= x2) {
            ret = false
        } else if (x < x1 && x < x2) {
            ret = false
        } else if (x2 >= x1) {
            val dx = (x - x1).toLong()
            val dy = (y2 - y1).toLong()
            val dxl = (x2 - x1).toLong()
            val dyl = (y - y1).toLong()
            ret = dx * dy > dyl * dxl
        } else {
            val dx = (x - x1).toLong()
            val dy = (y2 - y1).toLong()
            val dxl = (x2 - x1).toLong()
            val dyl = (y - y1).toLong()
            ret = dx * dy < dyl * dxl
        }
        return ret
    }

    @JvmStatic
    fun lerp(a: Float, b: Float, fraction: Float): Float {
        // Not clamped. For example, lerp(10, 20, 0.25) = 12.5, and a fraction outside [0, 1]
        // extrapolates.
        return fraction * b + (1 - fraction) * a
    }
}
