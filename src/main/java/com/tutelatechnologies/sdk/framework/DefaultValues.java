package com.tutelatechnologies.sdk.framework;

/**
 * The default values the SDK's records start from.
 */
public class DefaultValues {
}
