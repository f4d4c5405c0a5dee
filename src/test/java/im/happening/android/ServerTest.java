/*
 * Gives each test class that extends it one PushServer process, started before its first test and
 * stopped after its last, held in the static server field.
 */
package im.happening.android;

import org.junit.AfterClass;
import org.junit.BeforeClass;

// the app with the push server's replacement running
public abstract class ServerTest extends AppTest {
    static PushServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = PushServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }
}
