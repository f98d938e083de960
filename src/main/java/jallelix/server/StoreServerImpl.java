/*
 * Handles disambiguation requests by reloading the shared NER model only when a different path is
 * requested, then building context and a dependency graph from the text and sampling over it.
 */
package jallelix.server;

import java.rmi.RemoteException;
import java.util.Map;

import jallelix.ContextExtraction;
import jallelix.Graph;
import jallelix.GraphUtils;

import tk.garsara.Mention;
import tk.calnovan.wrapper.StanfordNERWapper;

public class StoreServerImpl implements StoreServer {

    /**
     * Synchronized because the model swap writes static state on StanfordNERWapper, and concurrent
     * calls could otherwise run on different models.
     */
    @Override
    public synchronized Map<Mention, String> disambiguate(String text, String model)
            throws RemoteException {
        
        if (!model.equalsIgnoreCase(StanfordNERWapper.model)){
            StanfordNERWapper.model = model;
            StanfordNERWapper.loadNERModel();
        }
        
        ContextExtraction ce = new ContextExtraction(text);
        Graph graph = new Graph(GraphUtils.buildDependencyGraph(text), ce);
        return graph.gibbsSampling();
    }

}
