/*
 * Exports one StoreServerImpl on any free port, then creates a registry on port 52306 and binds
 * the stub as "StoreServer_" plus the host, which is "localhost" unless a first argument is given.
 */
package jallelix.server;

import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;

public class Store_main {
    public static void main(String[] args) throws Exception {
        StoreServer server = new StoreServerImpl();
        StoreServer stub = (StoreServer) UnicastRemoteObject.exportObject(server, 0);

        String host = "localhost";
        if (args.length > 0)
            host = args[0];
        LocateRegistry.createRegistry(52306);
        LocateRegistry.getRegistry(52306).bind("StoreServer_" + host, stub);
        System.out.println("StoreServer started at " + host + "!");
    }

}
