/*
 * Exposes a JobServiceEngine binder so the job scheduler can drive this service on API 26 and
 * later; below that onBind returns null. onStartJob stores the job parameters on the concrete
 * service and posts a ServiceStarter to MainThreadExecutor.
 */
package app.telemetry;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.tutelatechnologies.sdk.framework.TutelaSDKService;

public abstract class JobBridgeService extends Service {


    /**
     * Created lazily on the first bind and reused for later binds; held as Object and cast where
     * used.
     */
    public Object engine;

    @Override
    public final IBinder onBind(Intent intent) {
        if (Build.VERSION.SDK_INT > 25) {
            if (engine == null) {
                engine = new JobServiceEngine(this) {

                    @Override
                    public boolean onStartJob(final JobParameters params) {
                        // Precondition: the running service must be the framework service
                        // subclass, or this cast throws.
                        TutelaSDKService service = (TutelaSDKService) JobBridgeService.this;
                        service.jobParameters = params;
                        MainThreadExecutor.execute(new ServiceStarter(service));
                        // True keeps the job running while ServiceStarter works. onStopJob returning
                        // false asks for no reschedule.
                        return true;
                    }

                    @Override
                    public boolean onStopJob(JobParameters params) {
                        return false;
                    }
                };
            }
            return ((JobServiceEngine) engine).getBinder();
        }
        return null;
    }

}
