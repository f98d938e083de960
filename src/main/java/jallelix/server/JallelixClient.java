/*
 * Connects over RMI to a StoreServer on the local host, sends one fixed sentence with a NER model
 * path, and prints each returned mention beside its assigned string, separated by a tab.
 */
package jallelix.server;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Map;

import tk.garsara.Mention;

/**
 * Sends a sample document to a running StoreServer and prints the disambiguated mentions.
 */
public class JallelixClient {
    public static void main(String[] args) throws Exception {
        
        String host = "localhost";
        String nerModel = "./data/models/ner-conll-model.ser.gz";
        // Port 52306 and the "StoreServer_" + host name must match what Store_main binds, or the
        // lookup fails.
        Registry registry = LocateRegistry.getRegistry(host, 52306);
        StoreServer server = (StoreServer) registry.lookup("StoreServer_" + host);
        String document = "page and brin founded Google in 1998.";
        Map<Mention, String> res = server.disambiguate(document, nerModel);
        for (Mention mention : res.keySet()){
            System.out.println(mention.getMention() + "\t" + res.get(mention));
        }
    }
}
