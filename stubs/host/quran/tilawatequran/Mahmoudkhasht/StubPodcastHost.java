package quran.tilawatequran.Mahmoudkhasht;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

// Stand-in for the podcast's web host, which can't be had here: a small HTTP file server on the
// loopback address that serves the files of one folder (the feed and its audio files). The type
// of each answer comes from the file's extension; a missing file gets 404.
public final class StubPodcastHost
{
    private final HttpServer server;

    public StubPodcastHost(File folder, int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        server.start();
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private static String contentType(String name)
    {
        if (name.endsWith(".mp3"))
            return "audio/mpeg";
        if (name.endsWith(".xml") || name.endsWith(".rss"))
            return "application/rss+xml";
        if (name.endsWith(".html"))
            return "text/html";
        return "application/octet-stream";
    }
}
