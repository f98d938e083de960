/*
 * Empty serializable type; it holds only a serialization version identifier.
 */
package tk.garsara;

import java.io.Serializable;

public class StanfordParsedDocument implements Serializable{
	
	private static final long serialVersionUID = 2174026113902506051L;
}
