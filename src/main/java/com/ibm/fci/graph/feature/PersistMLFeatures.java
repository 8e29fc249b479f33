/*
 * Reads a comma-separated score file into a map keyed by node id, then opens a JanusGraph from a
 * config path and writes a network_score property onto each vertex whose label equals
 * GraphFeatureUtils.ACCOUNT. The file is read fully and closed before the graph opens, so the map
 * holds every score when vertices are visited. Account vertices with no entry in the map get 0.0.
 * Changes are committed every 50000 account vertices and once more at the end, and main builds a
 * Config from two command-line arguments before calling persistMLResults.
 */
package com.ibm.fci.graph.feature;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.ibm.fci.graph.algorithm.Config;
import com.ibm.fci.graph.algorithm.GraphUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.core.JanusGraphVertex;
import org.slf4j.LoggerFactory;

public class PersistMLFeatures {

    private static Logger logger = (Logger) LoggerFactory.getLogger("ROOT");
    private static String FCI_ML_SCORE_PATH = "fci_ml_score_path";

    /**
     * Looks up the score by the id GraphUtil.getNativeId returns for the vertex; an id absent from
     * the map writes 0.0, so every account vertex visited ends up with a network_score.
     */
    private void saveScore2Graph(Vertex vertex, Map<Long, Double> scoreMap){
        long node_id = GraphUtil.getNativeId(vertex);
        if(scoreMap.get(node_id) != null)
            vertex.property("network_score", (double)scoreMap.get(node_id));
        else
            vertex.property("network_score", 0.0);
    }

    public void persistMLResults(Config config) {

        String graphConfigPath = config.getConfigParams().get("fci_graph_config");
        String predictionPath = config.getConfigParams().get(FCI_ML_SCORE_PATH);
        JanusGraph fciGraph = null;
        Map<Long, Double> scoreMap = new HashMap<>();
        try {

            LineIterator iterator = FileUtils.lineIterator(new File(predictionPath), "UTF-8");

            // Each line: node id first, score last
            try {
            while (iterator.hasNext()) {
                String predictions = iterator.next();
                String tokens[] = predictions.split(",");
                // The last token is taken as the score, so a line with a single token uses that
                // same token as both id and score.
                String scoreStr = tokens[tokens.length - 1];
                String nodeidStr = tokens[0];
                // Parsing through Double accepts ids written like "12.0" and truncates any
                // fraction, so "12.7" becomes node 12.
                long node_id = Double.valueOf(nodeidStr).longValue();
                if (scoreStr == null)
                    scoreStr = "0";
                double score = Double.parseDouble(scoreStr);
                // A node id repeated in the file keeps the score from its last line.
                scoreMap.put(node_id, score);
            }
            } finally {
                LineIterator.closeQuietly(iterator);
            }

            try {
                fciGraph = JanusGraphFactory.open(graphConfigPath);
            }catch (Exception e1){
                logger.error("Error while persisting ML results to FCI Graph " + e1);
                throw e1;
            }

            if(fciGraph != null) {
                int countVertexes = 0;
                fciGraph.traversal();
                for (JanusGraphVertex v : fciGraph.query().vertices()) {
                    if (GraphFeatureUtils.ACCOUNT.equals(v.label())) {
                        saveScore2Graph(v, scoreMap);
                        countVertexes++;
                    }
                    // Commit in batches to keep transactions small
                    if (countVertexes == 50000) {
                        countVertexes = 0;
                        fciGraph.tx().commit();
                    }
                }

                fciGraph.tx().commit();
                fciGraph.close();
            }
        } catch (Exception e) {
            logger.error("Error while persisting ML results to FCI Graph " + e);
            if (fciGraph != null)
                fciGraph.close();
            // The graph is closed only if it was opened, and the failure is rethrown as an
            // unchecked exception to the caller.
            throw new RuntimeException(e);
        }

    }

    public static void main(String[] args) {
        logger.setLevel(Level.INFO);

        if (args.length != 2) {
            logger.error("Invalid arguments <fci graph> <ml output file path> ");
        }
        try {
            PersistMLFeatures writer = new PersistMLFeatures();
                Config configParams =  new Config();
                configParams.getConfigParams().put("fci_graph_config", args[0]);
                configParams.getConfigParams().put(FCI_ML_SCORE_PATH, args[1]);
                writer.persistMLResults(configParams);

        } catch (Exception e) {
            logger.error("Error while persisting ML results to FCI Graph " + e);
        }

    }

}
