/*
 * Guards an interpreter operation by rejecting an argument list whose size differs from the
 * expected count.
 */
package androidx.appcompat.widget;

/** Checks of an interpreter operation's arguments. */
public final class OperationArguments {
    /** Throws when an operation gets other than count arguments. */
    public static void checkCount(String name, int count, java.util.List<com.google.android.gms.internal.measurement.zzap> args) {
        if (args.size() != count) {
            // The message names the operation and both counts, e.g. name "X", count 2 and three
            // arguments give "X operation requires 2 parameters found 3".
            throw new IllegalArgumentException(String.format("%s operation requires %s parameters found %s", name, count, args.size()));
        }
    }
}
