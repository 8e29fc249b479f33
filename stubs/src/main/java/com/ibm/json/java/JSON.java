// Stand-in for the maker's JSON4J library (com.ibm.json.java): parses JSON text into JSONObject / JSONArray.
// Reading hands on to the Jackson 2 streaming parser; objects become JSONObject, arrays JSONArray, whole
// numbers Long (BigInteger when too large), other numbers Double. A comma before a closing bracket and field
// names without quotes ({fileType: "pdf"}, as the code's default settings are written) are accepted.
package com.ibm.json.java;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.json.JsonReadFeature;

public class JSON {

    private static final JsonFactory FACTORY = JsonFactory.builder()
            .enable(JsonReadFeature.ALLOW_TRAILING_COMMA).enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES).build();

    /** Parses a JSON object or array. */
    public static JSONArtifact parse(String str) throws IOException {
        if (str == null) {
            throw new IOException("No JSON text");
        }
        try (JsonParser parser = FACTORY.createParser(str)) {
            JsonToken first = parser.nextToken();
            if (first != JsonToken.START_OBJECT && first != JsonToken.START_ARRAY) {
                throw new IOException("JSON text must start with '{' or '['");
            }
            Object value = readValue(parser);
            if (parser.nextToken() != null) {
                throw new IOException("Unexpected text after the JSON value at " + parser.getCurrentLocation());
            }
            return (JSONArtifact) value;
        }
    }

    static JSONObject parseObject(String str) throws IOException {
        JSONArtifact artifact = parse(str);
        if (!(artifact instanceof JSONObject)) {
            throw new IOException("JSON text is not an object");
        }
        return (JSONObject) artifact;
    }

    static JSONArray parseArray(String str) throws IOException {
        JSONArtifact artifact = parse(str);
        if (!(artifact instanceof JSONArray)) {
            throw new IOException("JSON text is not an array");
        }
        return (JSONArray) artifact;
    }

    @SuppressWarnings("unchecked")
    private static Object readValue(JsonParser parser) throws IOException {
        switch (parser.currentToken()) {
        case START_OBJECT:
            JSONObject obj = new JSONObject();
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.getCurrentName();
                parser.nextToken();
                obj.put(name, readValue(parser));
            }
            return obj;
        case START_ARRAY:
            JSONArray arr = new JSONArray();
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                arr.add(readValue(parser));
            }
            return arr;
        case VALUE_STRING:
            return parser.getText();
        case VALUE_NUMBER_INT:
            if (parser.getNumberType() == JsonParser.NumberType.BIG_INTEGER) {
                return parser.getBigIntegerValue();
            }
            return Long.valueOf(parser.getLongValue());
        case VALUE_NUMBER_FLOAT:
            return Double.valueOf(parser.getDoubleValue());
        case VALUE_TRUE:
            return Boolean.TRUE;
        case VALUE_FALSE:
            return Boolean.FALSE;
        case VALUE_NULL:
            return null;
        default:
            throw new IOException("Unexpected JSON token " + parser.currentToken() + " at " + parser.getCurrentLocation());
        }
    }

    /** Writes a value as JSON: maps as objects, collections and arrays as arrays, anything else as its string. */
    static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            writeString(out, (String) value);
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString());
        } else if (value instanceof java.util.Map) {
            out.append('{');
            boolean first = true;
            for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeString(out, String.valueOf(e.getKey()));
                out.append(':');
                write(out, e.getValue());
            }
            out.append('}');
        } else if (value instanceof Iterable) {
            out.append('[');
            boolean first = true;
            for (Object o : (Iterable<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                write(out, o);
            }
            out.append(']');
        } else if (value.getClass().isArray()) {
            out.append('[');
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                if (i > 0) {
                    out.append(',');
                }
                write(out, java.lang.reflect.Array.get(value, i));
            }
            out.append(']');
        } else {
            writeString(out, value.toString());
        }
    }

    private static void writeString(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
                out.append("\\\"");
                break;
            case '\\':
                out.append("\\\\");
                break;
            case '\n':
                out.append("\\n");
                break;
            case '\r':
                out.append("\\r");
                break;
            case '\t':
                out.append("\\t");
                break;
            case '\b':
                out.append("\\b");
                break;
            case '\f':
                out.append("\\f");
                break;
            default:
                if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
        }
        out.append('"');
    }
}
