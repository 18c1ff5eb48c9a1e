/*
 * Holds transfer settings: fixed strict and lenient flags, a mutable enabled switch, a default
 * filter, and an initially empty filter list and set of seen tags.
 */
package app.transfer;

import app.defaults.Defaults;

import java.util.ArrayList;
import java.util.HashSet;

import app.filter.Filter;
import app.options.CallOptions;
import app.options.Tag;

public final class TransferConfig {
    public boolean enabled;
    public final boolean strictMode;

    public final boolean lenient;
    public final Filter defaultFilter = Defaults.filter;
    public final ArrayList<Filter> filters = new ArrayList<>();
    public final HashSet<Tag<?>> seenKeys = new HashSet<>();

    public TransferConfig(boolean strictMode, boolean lenient) {
        this.strictMode = strictMode;
        this.lenient = lenient;
    }

    /**
     * Each flag is OR-ed with its override, so an override can turn a mode on but never off; the
     * parameters come lenient first while CallOptions takes strict first.
     */
    public final CallOptions toCallOptions(boolean lenientOverride, boolean strictOverride) {
        return new CallOptions(this.strictMode || strictOverride, this.lenient || lenientOverride, false, 4);
    }
}
