/*
 * Starts the RMI server: it exports an LSHServerImpl on an anonymous port, creates a registry on
 * port 52378 and binds the stub there as "LSHServer_" plus host.
 */
package tk.zalletix.rmi;

import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;

public class LSHRmi_main {
	
	public static void main(String[] args) throws Exception {

		String host;
		// The host defaults to "localhost" and only changes the bound name.
		if (args.length < 1) {
			host = "localhost";
		} else {
			host = args[0];
		}

		boolean textRelation = true;
		if (args.length > 1) {
			textRelation = Boolean.parseBoolean(args[1]);
		}

		LSHServer server = null;
		server = new LSHServerImpl();

		LSHServer stub = (LSHServer) UnicastRemoteObject.exportObject(server, 0);

		LocateRegistry.createRegistry(52378);
		LocateRegistry
				.getRegistry(52378)
				.bind("LSHServer_" + host, stub);

		System.out.println("LSHServer started at " +host + "!");
	}
}
