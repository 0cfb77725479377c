package quran.tilawatequran.Mahmoudkhasht;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// A loopback server for the tests that answers with the data twice as audio: the first at once,
// the second when the gate opens, so that a download can be caught while it runs.
final class GatedAudioServer
{
    final CountDownLatch gate = new CountDownLatch(1);
    final String uri;
    private final HttpServer server;

    GatedAudioServer(byte[] data) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The length announces both copies, so a client sees the download as unfinished until
            // the second copy arrives.
            exchange.sendResponseHeaders(200, 2 * data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.flush();
            try {
                // After 10 s the second copy is sent anyway, so a gate that is never opened cannot
                // hang a test.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException x) {
            }
            out.write(data);
            exchange.close();
        });
        server.start();
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/gated.mp3";
    }

    void stop()
    {
        // Opening the gate first lets a waiting handler finish before the server stops.
        gate.countDown();
        server.stop(0);
    }
}
