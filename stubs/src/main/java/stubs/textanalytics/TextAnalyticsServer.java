/*
 * Stands in for the text-analytics (discovery) service that the Spark transformer
 * com.ibm.fci.transformer.DiscoveryFeatureExtractor posts each communication's text to (its serviceUrl).
 * A plain HTTP server on 127.0.0.1: POST any path with the text as the body; the answer is
 * {"status":{"code":200,"message":"OK"},"entities":[{"context","actionverb","is_negative","emotion","object"}]},
 * one entity per sentence that has an action verb: the sentence, the verb (base form), "true"/"false" for a
 * negation in the sentence, the emotion its words carry (anger, fear, joy, sadness, disgust or neutral), and
 * the words the verb acts on. An empty text answers HTTP 400 with status code 400.
 * Start: java stubs.textanalytics.TextAnalyticsServer [port]   (prints the service URL)
 */
package stubs.textanalytics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers each request on a loopback HTTP server with a JSON object whose status holds the HTTP
 * code: 405 for anything but POST, 400 for a blank body, otherwise 200 plus the entities that
 * extract finds. extract splits the body at sentence marks and newlines and splits each lowercased
 * sentence into tokens. It keeps only the sentences where baseForm maps some token onto the fixed
 * verb set, by cutting a suffix, adding an e or dropping a doubled last letter, and the first such
 * token is the verb. Any negation word or n't marks the sentence, the first emotion word sets its
 * emotion, and up to three words after the verb form the object, which skips leading determiners
 * and ends at a stop or negation word.
 */
public class TextAnalyticsServer
{
    private static final Set<String> VERBS = words("buy", "sell", "send", "share", "tell", "move", "transfer", "delete",
            "meet", "call", "pay", "hide", "keep", "leak", "trade", "promise", "guarantee", "recruit", "wire", "book",
            "cancel", "give", "get", "take", "make", "hold", "dump", "short", "push", "split", "destroy", "forward",
            "email", "approve", "sign", "change", "erase", "shred", "cover", "know");
    private static final Set<String> NEGATIONS = words("not", "no", "never", "cannot", "nothing", "nobody", "neither",
            "nor");
    private static final Set<String> SKIPPED = words("the", "a", "an", "this", "that", "these", "those", "my", "your",
            "our", "their", "his", "her", "its", "some", "all", "any", "it", "them", "him", "me", "us", "you");
    private static final Set<String> STOPS = words("to", "from", "with", "for", "on", "in", "at", "by", "and", "or",
            "but", "before", "after", "until", "if", "so", "because", "when", "now", "today", "tomorrow");
    private static final Map<String, String> EMOTIONS = new HashMap<String, String>();
    static
    {
        for (String w : new String[] { "angry", "furious", "mad", "hate", "annoyed", "outraged" })
            EMOTIONS.put(w, "anger");
        for (String w : new String[] { "afraid", "scared", "worried", "nervous", "fear", "panic" })
            EMOTIONS.put(w, "fear");
        for (String w : new String[] { "happy", "glad", "great", "excited", "love", "delighted" })
            EMOTIONS.put(w, "joy");
        for (String w : new String[] { "sad", "sorry", "unhappy", "disappointed", "upset" })
            EMOTIONS.put(w, "sadness");
        for (String w : new String[] { "disgusting", "disgusted", "gross", "sick", "awful" })
            EMOTIONS.put(w, "disgust");
    }

    public static void main(String[] args) throws Exception
    {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Text analytics service at http://127.0.0.1:" + server.getAddress().getPort() + "/analyze");
    }

    /** Starts the service on 127.0.0.1 (port 0: any free port). */
    public static HttpServer start(int port) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", TextAnalyticsServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange)
    {
        try
        {
            String text = read(exchange.getRequestBody()).trim();
            JSONObject status = new JSONObject();
            JSONObject answer = new JSONObject();
            int code = 200;
            if (!"POST".equals(exchange.getRequestMethod()))
                code = 405;
            else if (text.isEmpty())
                code = 400;
            else
                answer.put("entities", extract(text));
            status.put("code", code);
            status.put("message", code == 200 ? "OK" : code == 405 ? "POST only" : "no text");
            answer.put("status", status);
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            exchange.close();
        }
    }

    /** One entity per sentence with an action verb. */
    static JSONArray extract(String text)
    {
        JSONArray entities = new JSONArray();
        for (String sentence : text.split("[.!?\\n]+"))
        {
            String[] tokens = sentence.trim().toLowerCase().split("[^a-z0-9@'$%-]+");
            String verb = null;
            int verbAt = -1;
            boolean negative = false;
            String emotion = "neutral";
            for (int i = 0; i < tokens.length; i++)
            {
                String token = tokens[i];
                if (NEGATIONS.contains(token) || token.endsWith("n't"))
                    negative = true;
                if (EMOTIONS.containsKey(token) && "neutral".equals(emotion))
                    emotion = EMOTIONS.get(token);
                if (verb == null && (verb = baseForm(token)) != null)
                    verbAt = i;
            }
            if (verb == null)
                continue;
            // the object: up to three words after the verb, leading determiners left out, ended by a stop word
            StringBuilder object = new StringBuilder();
            int words = 0;
            for (int i = verbAt + 1; i < tokens.length && words < 3; i++)
            {
                String token = tokens[i];
                if (STOPS.contains(token) || NEGATIONS.contains(token))
                    break;
                if (token.isEmpty() || words == 0 && SKIPPED.contains(token))
                    continue;
                object.append(words++ > 0 ? " " : "").append(token);
            }
            JSONObject entity = new JSONObject();
            entity.put("context", sentence.trim());
            entity.put("actionverb", verb);
            entity.put("is_negative", String.valueOf(negative));
            entity.put("emotion", emotion);
            entity.put("object", object.toString());
            entities.put(entity);
        }
        return entities;
    }

    /** The base form of an inflected action verb (sends, sending, moved, shredded), or null. */
    private static String baseForm(String token)
    {
        String[] suffixes = { "", "s", "es", "ed", "d", "ing" };
        for (String suffix : suffixes)
        {
            if (!token.endsWith(suffix) || token.length() <= suffix.length() + 1)
                continue;
            String stem = token.substring(0, token.length() - suffix.length());
            if (VERBS.contains(stem))
                return stem;
            if (VERBS.contains(stem + "e"))
                return stem + "e";
            if (stem.length() > 2 && stem.charAt(stem.length() - 1) == stem.charAt(stem.length() - 2)
                    && VERBS.contains(stem.substring(0, stem.length() - 1)))
                return stem.substring(0, stem.length() - 1);
        }
        return null;
    }

    private static Set<String> words(String... words)
    {
        return new HashSet<String>(Arrays.asList(words));
    }

    private static String read(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
