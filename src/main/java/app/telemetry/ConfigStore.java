/*
 * Takes remote configuration entries one name and string value at a time; where they are kept
 * depends on the implementation.
 */
package app.telemetry;

/**
 * Where the SDK's remote configuration is written, one string value a key.
 */
public interface ConfigStore {
    void putString(String name, String value);
}
