package app.filter;

/** Stands in for the transfer library's filter type that TransferConfig collects; none of its members is called. */
public interface Filter {
}
