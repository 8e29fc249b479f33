/*
 * Maps an algorithm name to a newly created IFCIGraphAlgorithm, so every call returns a separate
 * instance and no state is shared between runs.
 */
package com.ibm.fci.graph.algorithm;

public class FCIGraphAlgorithmFactory { 
	static public IFCIGraphAlgorithm getInstance(String algorithmClass) {
		IFCIGraphAlgorithm algorithm = null;
		
		// Names match exactly and case-sensitively; an unknown name reaches the default and the
		// method returns null, which callers must check. A null name throws NullPointerException
		// from the string switch.
		switch (algorithmClass) {
		case "CountAlerts":
			algorithm = new CountAlertsAlgorithm();
			break;
		case "CountSar":
			algorithm = new CountSarAlgorithm();
			break;
		case "CountNeighbourhood":
			algorithm = new CountNeighbourhoodAlgorithm();
			break;
		case "CycleDetection":
			algorithm = new CycleDetectionAlgorithm();
			break;
		case "Degree":
			algorithm = new DegreeAlgorithm();
			break;
		case "EgoNetwork":
			algorithm = new EgoNetworkAlgorithm();
			break;
		case "LabelPropagation":
			algorithm = new LabelPropagationAlgorithm();
			break;
        // "PageRankOrig" selects PageRankAlgorithm, while both "PageRank" and "PageRankX" select
        // PageRankXAlgorithm.
        case "PageRankOrig":
            algorithm = new PageRankAlgorithm();
            break;
        case "PageRank":
             algorithm = new PageRankXAlgorithm();
             break;
        case "PageRankX":
            algorithm = new PageRankXAlgorithm();
            break;
		case "ShortestDistance":
			algorithm = new ShortestDistanceAlgorithm();
			break;
		case "TemporalCycleDetection":
			algorithm = new TemporalCycleDetectionAlgorithm();
			break;
        case "Example":
            algorithm = new ExampleAlgorithm();
            break;
		default:
			break;
		}
		
		return algorithm;
	}

}
