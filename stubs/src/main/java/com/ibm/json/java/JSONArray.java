// Stand-in for the maker's JSON4J library (com.ibm.json.java): a JSON array, kept as a list of JSON values
// (String, Long, Double, Boolean, null, JSONObject, JSONArray). Parsing and writing are in JSON.
package com.ibm.json.java;

import java.io.IOException;
import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class JSONArray extends ArrayList implements JSONArtifact {

    private static final long serialVersionUID = 1L;

    public JSONArray() {
        super();
    }

    public static JSONArray parse(String str) throws IOException {
        return JSON.parseArray(str);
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
