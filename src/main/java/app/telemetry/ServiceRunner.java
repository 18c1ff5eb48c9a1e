package app.telemetry;

import com.tutelatechnologies.sdk.framework.TutelaSDKService;

/**
 * Sends the service's pending work when it is running and either not paused
 * or forced.
 */
public class ServiceRunner implements Runnable {

	public final TutelaSDKService service;
	public final boolean force;

	public ServiceRunner(TutelaSDKService service, boolean force) {
		this.service = service;
		this.force = force;
	}

	@Override
	public void run() {
		// Sends only while running. When paused, only a forced runner sends.
		if (service.running && !(service.paused && !force)) {
			service.sendPending();
		}
	}
}
