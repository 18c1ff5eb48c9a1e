package app.player;

/** Stands in for the player library's position listener that a PositionTracker reports to; none of its members is called. */
public interface PositionListener {
}
