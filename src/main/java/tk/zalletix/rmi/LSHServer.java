/*
 * Remote RMI interface offering two getSimilarName lookups, each returning a map from string to a
 * list of strings.
 */
package tk.zalletix.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public interface LSHServer  extends Remote{
	public Map<String, List<String>> getSimilarName(String oldName, String type) throws RemoteException;
	public Map<String, List<String>> getSimilarName(String name) throws RemoteException;
}
