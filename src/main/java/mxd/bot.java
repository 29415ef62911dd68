/*
 * Posts text messages as JSON to an HTTP endpoint, but only while sending is switched on. Settings
 * come from a bot.properties file in the working directory, read once when the class is first
 * used. Sends run asynchronously through one shared OkHttp client, and the callbacks update the
 * static failure counter and on/off flag. More than three failures in a row turn sending off until
 * enable() is called.
 */
package mxd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class bot {

    private static OkHttpClient okhttp = new OkHttpClient();

    /**
     * Counts failures since the last response or enable() call.
     */
    private static int errorCount;
    private static String baseUrl;
    private static boolean enable;

    static {
        // Runs once on class initialization, so settings are in place before the first send.
        try {
            loadConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void enable() {
        errorCount = 0;
        enable = true;
    }

    public static void disable() {
        enable = false;
    }

    public static void loadConfig() {
        Properties properties = new Properties();
        File file = new File("bot.properties");
        // With no file, sending stays off and the default base URL is used.
        if (!file.isFile()) {
            baseUrl = "http://localhost:9600";
            enable = false;
        } else {
            try (FileInputStream fis = new FileInputStream(file)) {
                properties.load(fis);
                baseUrl = properties.getProperty("baseUrl", "http://localhost:9600");
                // Boolean.valueOf is true only for "true" in any letter case, so any other value
                // leaves sending off.
                enable = Boolean.valueOf(properties.getProperty("enable", "false"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void sendGroupMessage(String... args) {
        try {
            if (!enable) {
                return;
            }
            String body;
            // One argument sends only content. Two or more also send the second as groupId, and
            // any further arguments are ignored. With none, nothing is sent.
            if (args.length == 1) {
                body = String.format("{\"content\": \"%s\"}", escape(args[0]));
            } else if (args.length > 1) {
                body = String.format("{\"content\": \"%s\", \"groupId\": \"%s\"}", escape(args[0]), escape(args[1]));
            } else {
                return;
            }
            Request request = new Request.Builder()
                    .post(RequestBody.create(body, MediaType.parse("application/json")))
                    .url(baseUrl + "/bot/api/sendGroup")
                    .build();
            // enqueue returns at once, and the callbacks run later on OkHttp threads.
            okhttp.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Three failures bring the count to 3, which keeps sending on; the fourth
                    // makes it 4 > 3 and turns sending off.
                    if (++errorCount > 3) {
                        enable = false;
                    }
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    errorCount = 0;
                    // Closing the response frees its connection, and the body is never read.
                    response.close();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Escape String
    private static String escape(String src) {
        // Escapes backslash, quote, tab, CR, backspace and newline so the value stays inside its
        // JSON string, so a"b becomes a\"b.
        StringBuilder sb = new StringBuilder();
        for (char c : src.toCharArray()) {
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\"') {
                sb.append("\\\"");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\b') {
                sb.append("\\b");
            } else if (c == '\n') {
                sb.append("\\n");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
