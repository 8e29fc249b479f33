// Stand-in for the maker's JSON4J library (com.ibm.json.java): the common type of JSONObject and JSONArray.
package com.ibm.json.java;

import java.io.IOException;

public interface JSONArtifact {

    /** Writes this artifact as compact JSON text. */
    String serialize() throws IOException;
}
