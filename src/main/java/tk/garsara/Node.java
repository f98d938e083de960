package tk.garsara;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a document's knowledge graph: a name and the {offset, length} spans where it occurs.
 */
public class Node implements Serializable {

	private static final long serialVersionUID = -5306470623290386414L;

	private String nameNode;
	private List<?> attributes;
	private List<int[]> indexes = new ArrayList<int[]>();

	public Node(String nameNode, List<?> attributes) {
		this.nameNode = nameNode;
		this.attributes = attributes;
	}

	public String getNameNode() {
		return nameNode;
	}

	public void setNameNode(String nameNode) {
		this.nameNode = nameNode;
	}

	public List<int[]> getIndexes() {
		return indexes;
	}

	public void addIndex(int[] index) {
		indexes.add(index);
	}
}
