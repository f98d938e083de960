/*
 * Remote contract where disambiguate takes raw text and a NER model path and returns the string
 * assigned to each mention.
 */
package jallelix.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

import tk.garsara.Mention;

/**
 * Remote NERD service.
 */
public interface StoreServer extends Remote {
    public Map<Mention, String> disambiguate(String text, String model) throws RemoteException;
}
