package com.tutelatechnologies.sdk.framework;

/**
 * The SDK's broadcast configuration holder; the SDK reads it before using its broadcasts.
 */
public class m_2 {
}
