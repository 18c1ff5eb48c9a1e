package app.filter;

/** Stands in for the transfer library's filter type that TransferConfig collects; no member of it is called yet. */
public interface Filter {
}
