package app.options;

/** Stands in for the transfer library's per-call options that TransferConfig.toCallOptions builds. */
public final class CallOptions {
    public final boolean strict;
    public final boolean lenient;
    public final boolean flag;
    public final int mode;

    public CallOptions(boolean strict, boolean lenient, boolean flag, int mode) {
        this.strict = strict;
        this.lenient = lenient;
        this.flag = flag;
        this.mode = mode;
    }
}
