// Stand-in for the maker's JSON4J library (com.ibm.json.java): a JSON object, kept as a map from names to
// JSON values (String, Long, Double, Boolean, null, JSONObject, JSONArray). Parsing and writing are in JSON.
package com.ibm.json.java;

import java.io.IOException;
import java.util.HashMap;

@SuppressWarnings("rawtypes")
public class JSONObject extends HashMap implements JSONArtifact {

    private static final long serialVersionUID = 1L;

    public JSONObject() {
        super();
    }

    public static JSONObject parse(String str) throws IOException {
        return JSON.parseObject(str);
    }

    @Override
    public String serialize() throws IOException {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        JSON.write(out, this);
        return out.toString();
    }
}
