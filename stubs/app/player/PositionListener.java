package app.player;

/** Stands in for the player library's position listener that a PositionTracker reports to; nothing calls into it yet. */
public interface PositionListener {
}
