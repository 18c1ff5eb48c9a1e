/*
 * Abstract access point for getting a Socket or a RealConnection from an OkHttp ConnectionPool for
 * an Address and StreamAllocation, the connection variant also taking a Route.
 */
package app.net;

import okhttp3.Address;
import okhttp3.ConnectionPool;
import okhttp3.Route;

import okhttp3.internal.connection.StreamAllocation;

import java.net.Socket;

public abstract class ConnectionInternal {
    /**
     * Single static slot, null until some code assigns it.
     */
    public static ConnectionInternal instance;

    public abstract Socket getSocket(ConnectionPool pool, Address address, StreamAllocation streamAllocation);

    public abstract okhttp3.internal.connection.RealConnection getConnection(ConnectionPool pool,Address address,StreamAllocation streamAllocation,Route route);
}
