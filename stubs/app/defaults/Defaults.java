package app.defaults;

import app.filter.Filter;

/** Stands in for the transfer library's defaults: the filter a TransferConfig starts with. */
public final class Defaults {
    public static final Filter filter = new Filter() { };

    private Defaults() {
    }
}
