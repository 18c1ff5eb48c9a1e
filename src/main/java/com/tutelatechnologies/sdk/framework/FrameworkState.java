package com.tutelatechnologies.sdk.framework;

/** The framework's shared state object; classes that use the framework read it when they load. */
public final class FrameworkState {
}
