/*
 * Constructor accepts a uid and a listener but stores neither.
 */
package app.telemetry;

public class ServiceConfig {


    public ServiceConfig(String uid, Listener listener) {
    }
}
