/*
 * Host stand-in: what the host platform would know, read from one data file, host.json (or the
 * file named by the setting dmo.host.registry). Values may hold ${key:default} placeholders, which
 * setting() resolves from system properties.
 */
package kd.bos.host;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Registry {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^:}]+)(?::([^}]*))?}");

    private static JsonObject root;

    private Registry() {
    }

    public static synchronized JsonObject root() {
        if (root == null) {
            String file = System.getProperty("dmo.host.registry");
            try (InputStream in = file != null ? new FileInputStream(file)
                : Registry.class.getClassLoader().getResourceAsStream("host.json");
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException("cannot read the host registry", e);
            }
        }
        return root;
    }

    public static JsonObject section(String name) {
        return root().getAsJsonObject(name);
    }

    public static JsonArray list(String name) {
        return root().getAsJsonArray(name);
    }

    /** Replaces each ${key:default} with the system property key, or the default. */
    public static String setting(String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String def = matcher.group(2) == null ? "" : matcher.group(2);
            matcher.appendReplacement(result, Matcher.quoteReplacement(System.getProperty(matcher.group(1), def)));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
