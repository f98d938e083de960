package tk.melvevo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import tk.garsara.Node;

/**
 * Serializable holder for a list of Node objects and a map from long keys to lists of strings. The
 * constructor and setters store the given references directly, and the getters return those same
 * objects, so changes made through them show up in the graph.
 */
public class KnowledgeGraph implements Serializable{
       
       private static final long serialVersionUID = -1296583920983270492L;
       private List<Node> nodes;
       private Map<Long, List<String>> relations;
       public static long L = 100000l;
       public KnowledgeGraph(List<Node> nodes, Map<Long, List<String>> relations) {
               super();
               this.nodes = nodes;
               this.relations = relations;
       }
       
       public List<Node> getNodes() {
               return nodes;
       }
       public void setNodes(List<Node> nodes) {
               this.nodes = nodes;
       }
       public Map<Long, List<String>> getRelations() {
               return relations;
       }
       public void setRelations(Map<Long, List<String>> relations) {
               this.relations = relations;
       }
	            
}
