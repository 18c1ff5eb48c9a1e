/*
 * Pairs a Runnable with a name; neither can change once set.
 */
package app.telemetry;

public class NamedTask {
    public final Runnable runnable;
    public final String name;

    public NamedTask(Runnable runnable, String name) {
        this.runnable = runnable;
        this.name = name;
    }
}
