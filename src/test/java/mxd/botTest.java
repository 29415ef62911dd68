/*
 * Exercises the static bot sender against a local MockWebServer. Before each test a bot.properties
 * pointing at the server's port with enable=true is written and loaded; after each, the server
 * stops and the file is deleted. Tests send messages, read the recorded request body through
 * received, and inspect the private enable flag by reflection.
 */
package mxd;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class botTest {

    private MockWebServer server = new MockWebServer();

    @Before
    public void configure() throws Exception {
        try (FileWriter writer = new FileWriter("bot.properties")) {
            writer.write("baseUrl=http://localhost:" + server.getPort() + "\nenable=true");
        }
        bot.loadConfig();
    }

    // Body of the next message, or null when none arrives
    private String received(long millis) throws Exception {
        // The queued reply answers the bot's POST; when no request arrives it stays queued for the
        // next one.
        server.enqueue(new MockResponse().setBody("ok"));
        RecordedRequest request = server.takeRequest(millis, TimeUnit.MILLISECONDS);
        if (request == null) {
            return null;
        }
        assertEquals("POST /bot/api/sendGroup HTTP/1.1", request.getRequestLine());
        return request.getBody().readUtf8();
    }

    private boolean enabled() throws Exception {
        Field enable = bot.class.getDeclaredField("enable");
        enable.setAccessible(true);
        // The field is static, so no instance is passed.
        return enable.getBoolean(null);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        new File("bot.properties").delete();
    }

    @Test
    public void configuration() throws Exception {
        bot.sendGroupMessage("configured");
        assertEquals("{\"content\": \"configured\"}", received(5000));
        tearDown();
        // With the file deleted, reloading must leave sending disabled.
        bot.loadConfig();
        assertFalse(enabled());
    }

    @Test
    public void sending() throws Exception {
        bot.sendGroupMessage("a\"b\\c\nd\te", "10001");
        assertEquals("{\"content\": \"a\\\"b\\\\c\\nd\\te\", \"groupId\": \"10001\"}", received(5000));
        bot.sendGroupMessage();
        // An empty argument list sends nothing, so the following message is request number 1,
        // after the first at 0.
        assertNull(received(500));
        bot.sendGroupMessage("again");
        assertEquals(1, server.takeRequest().getSequenceNumber());
    }

    @Test
    public void switching() throws Exception {
        bot.disable();
        bot.sendGroupMessage("off");
        assertNull(received(500));
        bot.enable();
        bot.sendGroupMessage("on");
        assertEquals("{\"content\": \"on\"}", received(5000));
    }

    @Test
    public void backingOff() throws Exception {
        int port = server.getPort();
        server.shutdown();
        // With the server down every send fails; by the fifth attempt the four failures must have
        // switched the bot off, and the three after re-enabling must not stop delivery once the
        // server returns on the same port.
        for (int i = 0; i < 7; i++) {
            if (i == 4) {
                assertFalse(enabled());
                bot.enable();
            }
            bot.sendGroupMessage("lost");
            Thread.sleep(500);
        }
        server = new MockWebServer();
        server.start(port);
        bot.sendGroupMessage("on");
        assertEquals("{\"content\": \"on\"}", received(5000));
    }
}
