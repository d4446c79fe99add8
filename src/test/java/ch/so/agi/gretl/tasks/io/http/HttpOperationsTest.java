/*
 * Runs the Curl and HttpDownload tasks through Cli against the JDK HTTP server on 127.0.0.1. One
 * handler serves every path: it records the method, headers and body of the request in static
 * fields and answers /moved with a redirect to /echo. It answers any other path with "got:" plus
 * the request body, with status 200 for /echo and 404 otherwise. Each test runs a task and then
 * inspects those recorded fields along with the exit code, the printed output and the files
 * written.
 */
package ch.so.agi.gretl.tasks.io.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.Cli;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Curl and HttpDownload against the JDK's HTTP server: /echo answers "got:" + request body. */
class HttpOperationsTest {
    static HttpServer server;
    static String url;
    /**
     * Volatile because the handler thread writes these fields and the test thread reads them after
     * the task returns. Each request overwrites them, so only the last request is visible.
     */
    static volatile String method;
    static volatile Headers headers;
    static volatile String body;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body is read for every request, including the redirect, so method, headers and body
        // always describe whichever request came last.
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/moved")) {
                exchange.getResponseHeaders().add("Location", "/echo");
                // A length of -1 sends the 302 with no response body.
                exchange.sendResponseHeaders(302, -1);
            } else {
                byte[] answer = ("got:" + body).getBytes(StandardCharsets.UTF_8);
                // Paths other than /echo still get a body, so the 404 for /missing is a complete
                // response with content "got:".
                exchange.sendResponseHeaders(path.equals("/echo") ? 200 : 404, answer.length);
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void curlPostsDataAndHeaderAndWritesTheBody() throws Exception {
        Path output = dir.resolve("out/answer.txt");
        // data turns the request into a POST with a form-urlencoded body, headers.X-Test adds one
        // header, and outputFile lies in a directory "out" that does not exist yet.
        Cli run = Cli.run("Curl", "serverUrl=" + url + "/echo", "expectedStatusCode=200",
                "data=hello", "headers.X-Test=yes", "outputFile=" + output);
        assertEquals(0, run.code(), run.err());
        assertEquals("POST", method);
        assertEquals("yes", headers.getFirst("X-Test"));
        assertEquals("application/x-www-form-urlencoded", headers.getFirst("Content-Type"));
        assertEquals("got:hello", Files.readString(output));
        assertTrue(run.out().contains("status=200"), run.out());
    }

    @Test
    void curlSendsBasicAuthSecretHeaderAndFormFile() throws Exception {
        Cli run = Cli.run(Map.of("API_PASSWORD", "pw"), "Curl", "serverUrl=" + url + "/echo",
                "expectedStatusCode=200", "user=api", "password=API_PASSWORD");
        assertEquals(0, run.code(), run.err());
        assertEquals("Basic " + Base64.getEncoder().encodeToString("api:pw".getBytes()),
                headers.getFirst("Authorization"));

        // The header value secret:API_TOKEN is replaced by the map entry, so the server sees the
        // token. Expecting 201 against the 200 answer makes the run fail, and the error text must
        // not reveal the token.
        run = Cli.run(Map.of("API_TOKEN", "Bearer t0k3n"), "Curl", "serverUrl=" + url + "/echo",
                "expectedStatusCode=201", "headers.Authorization=secret:API_TOKEN");
        assertEquals("Bearer t0k3n", headers.getFirst("Authorization"));
        assertTrue(run.code() == 1 && !run.err().contains("t0k3n"), run.err());

        Path upload = Files.writeString(dir.resolve("data.xtf"), "file-content");
        // A formData value starting with @ uploads that file as a multipart part carrying its file
        // name, next to the plain field topic.
        run = Cli.run("Curl", "serverUrl=" + url + "/echo", "expectedStatusCode=200",
                "formData.topic=npl", "formData.file=@" + upload);
        assertEquals(0, run.code(), run.err());
        assertTrue(headers.getFirst("Content-Type").startsWith("multipart/form-data"));
        assertTrue(body.contains("filename=\"data.xtf\"") && body.contains("file-content")
                && body.contains("npl"), body);
    }

    @Test
    void curlFailuresWriteNoFile() {
        Path output = dir.resolve("answer.txt");
        String echo = "serverUrl=" + url + "/echo";
        // Each of the three runs fails on a different check, and none of them may create
        // outputFile. Status 200 is not 201, the body "got:" lacks "success", and the answer
        // "got:0123456789" has 14 bytes, over maxBytes=5.
        assertTrue(Cli.run("Curl", echo, "expectedStatusCode=201", "outputFile=" + output)
                .failedWith("task.curl.status"));
        assertTrue(Cli.run("Curl", echo, "expectedStatusCode=200", "expectedBody=success",
                "outputFile=" + output).failedWith("task.curl.body"));
        assertTrue(Cli.run("Curl", echo, "expectedStatusCode=200", "data=0123456789",
                "maxBytes=5", "outputFile=" + output).failedWith("task.curl.limit"));
        assertFalse(Files.exists(output));
        // Nothing listens on port 1, so the connection error is reported as a transport failure
        // with the exception class in the error text.
        Cli run = Cli.run("Curl", "serverUrl=http://127.0.0.1:1/echo", "expectedStatusCode=200");
        assertTrue(run.failedWith("task.curl.transport")
                && run.err().contains("java.net.ConnectException"), run.err());
    }

    @Test
    void httpDownloadFollowsRedirectAndFailsOnMissing() throws Exception {
        Path output = dir.resolve("download/data.txt");
        // The request to /moved is redirected to /echo, so the recorded method comes from the
        // followed request. Its empty body makes the answer "got:", which is 4 bytes.
        Cli run = Cli.run("HttpDownload", "serverUrl=" + url + "/moved", "outputFile=" + output);
        assertEquals(0, run.code(), run.err());
        assertEquals("GET", method);
        assertEquals("got:", Files.readString(output));
        assertTrue(run.out().contains("bytes=4"), run.out());

        Path missing = dir.resolve("download/missing.txt");
        run = Cli.run("HttpDownload", "serverUrl=" + url + "/missing", "outputFile=" + missing);
        assertTrue(run.failedWith("task.curl.status"), run.err());
        // Only data.txt from the first run may be in the directory, so the failed download leaves
        // no file behind.
        try (var files = Files.list(missing.getParent())) {
            assertEquals(1, files.count());
        }
    }
}
