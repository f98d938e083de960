/*
 * JGraphT edge that carries a dependency label. toString returns that label, which is null after
 * the no-argument constructor.
 */
package tk.melvevo;

import java.io.Serializable;

import org.jgrapht.graph.DefaultEdge;

public class DependencyTypeEdge extends DefaultEdge implements Serializable{
	
	private static final long serialVersionUID = 1740354714186036743L;
	private String label;
	public DependencyTypeEdge(){
		
	}
	public DependencyTypeEdge(String label){
		this.label = label;
	}
	
	 public String toString() {
	        return label;
	    }
}
