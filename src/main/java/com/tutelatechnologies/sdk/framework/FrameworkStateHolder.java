/*
 * Creates the single FrameworkState once, when this class is initialized.
 */
package com.tutelatechnologies.sdk.framework;

/** Holds the one FrameworkState of the process. */
public final class FrameworkStateHolder {

    public static final FrameworkState state = new FrameworkState();
}
