package app.telemetry;

import com.tutelatechnologies.sdk.framework.SdkController;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static CrashHandler _instance = null;

	public static CrashHandler getInstance() {
		if (_instance == null) {
			_instance = new CrashHandler();
		}

		return _instance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		DebugLog.logThrowable("ExceptionHandler",
				"Uncaught Exception in thread: " + thread.getName(), ex);
		String key = "TUSdk";
		// Shuts down for TUSdk-named threads while the SDK is started, and for any thread on
		// OutOfMemoryError or AbstractMethodError.
		if ((thread.getName().contains(key) && SdkFlags.isSdkStarted)
				|| (ex instanceof OutOfMemoryError) || (ex instanceof AbstractMethodError)) {
			SdkController.stopSdk(false, true, true, true);
		}
	}
}
