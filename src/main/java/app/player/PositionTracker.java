/*
 * Reports a playback Timeline and current position, and takes a listener.
 */
package app.player;

import com.google.android.exoplayer2.Timeline;

public interface PositionTracker {
    void setListener(PositionListener positionListener);

    Timeline getTimeline();

    long getPosition();
}
