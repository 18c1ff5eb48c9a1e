package app.net;

import app.http.Address;
import app.http.ConnectionPool;
import app.http.Route;

import app.connection.StreamAllocation;

import java.net.Socket;

public abstract class ConnectionInternal {
    /**
     * A single static instance shared by all callers; it is null until something assigns it.
     */
    public static ConnectionInternal instance;

    public abstract Socket getSocket(ConnectionPool pool, Address address, StreamAllocation streamAllocation);

    public abstract okhttp3.internal.connection.a_2 getConnection(ConnectionPool pool,Address address,StreamAllocation streamAllocation,Route route);
}
