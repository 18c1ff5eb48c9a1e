/*
 * Exposes the shared DefaultValues from Defaults through a static field.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * The marker defaults: "-16384" for not performed, "-32768" for an error.
 */
public class DefaultMarker {
    public static DefaultValues defaults = Defaults.values;
}
