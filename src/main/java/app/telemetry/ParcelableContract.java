/*
 * Marker interface that adds nothing beyond Android's Parcelable.
 */
package app.telemetry;

import android.os.Parcelable;

public interface ParcelableContract extends Parcelable {

}
