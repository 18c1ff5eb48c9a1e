/*
 * Its ordinal indexes CollectionScheduler.started, so reordering constants shifts those counts.
 */
package com.tutelatechnologies.sdk.framework;

/** What started a collection: one of the collection timer's counters coming due. */
public enum CollectionTrigger {
    OnThroughputTimer,
    OnServerResponseTimer,
    OnPassiveTimer,
    VideoStart
}
