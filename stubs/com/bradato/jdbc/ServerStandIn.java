/*
 * Stand-in for the server that the driver connects to: an embedded Teiid server listening on
 * 127.0.0.1, with one VDB, "docs", that has no models.
 */
package com.bradato.jdbc;

import org.teiid.runtime.EmbeddedConfiguration;
import org.teiid.runtime.EmbeddedServer;
import org.teiid.transport.SocketConfiguration;

public class ServerStandIn {

    public static EmbeddedServer start(int port) throws Exception {
        SocketConfiguration socket = new SocketConfiguration();
        socket.setBindAddress("127.0.0.1");
        socket.setPortNumber(port);
        EmbeddedConfiguration config = new EmbeddedConfiguration();
        config.addTransport(socket);
        EmbeddedServer server = new EmbeddedServer();
        server.start(config);
        server.deployVDB("docs");
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 31000;
        start(port);
        System.out.println("listening on mm://127.0.0.1:" + port + ", VDB docs");
        Thread.currentThread().join();
    }
}
