/*
 * Checks the structured access log in two ways: end to end, by starting the example service on a
 * random port with X-Request-Id and Accept configured and sending raw HTTP over sockets; and
 * directly, by calling a hand-built Slf4jStructuredRequestLog with a mocked response. A logback
 * ListAppender on the jetty.RequestLog logger captures each event. The tests then assert on the
 * formatted message and on the named fields carried as arguments.
 */
package org.bitbucket.ralmeno.common.jetty;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import net.logstash.logback.marker.SingleFieldAppendingMarker;
import org.bitbucket.ralmeno.common.jetty.example.ExampleApplication;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.http.MetaData;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
                properties = "jetty.accesslog.headers=X-Request-Id,Accept")
public class Slf4jStructuredRequestLogTest {
    /**
     * Regex for a bracketed UTC time stamp to the second, so that lines can match whatever the
     * current time is.
     */
    private static final String DATE = "\\[\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ\\]";

    /**
     * The cast to logback's Logger is what allows appenders to be attached; the name has to be the
     * one the request log writes to.
     */
    private final Logger logger = (Logger) LoggerFactory.getLogger("jetty.RequestLog");
    private final ListAppender<ILoggingEvent> appender = new ListAppender<>();

    @LocalServerPort
    private int port;

    @Before
    public void capture() {
        // A logback appender that has not been started drops events, so start comes before
        // attaching.
        appender.start();
        logger.addAppender(appender);
    }

    @After
    public void release() {
        // Detaching keeps one test's events out of another, because the logger outlives each test
        // instance.
        logger.detachAppender(appender);
    }

    @Test
    public void logsEachRequestOfTheServiceWithStructuredFields() throws Exception {
        // The line starts with the forwarded address, so the service's configured log takes the
        // client from X-Forwarded-For; the size is 5, the length of the "hello" body, and with no
        // User-Agent the agent is "-".
        ILoggingEvent hello = send("GET /hello HTTP/1.1\r\nX-Forwarded-For: 203.0.113.7\r\nX-Request-Id: abc\r\n", 1);
        assertTrue(hello.getFormattedMessage(), hello.getFormattedMessage()
                .matches("203\\.0\\.113\\.7 - - " + DATE + " \"GET \\S*/hello HTTP/1.1\" 200 5 \"-\""));
        // Ten markers in a fixed order, each naming one structured field.
        assertEquals(Arrays.asList("remote_addr", "authentication", "timestamp", "http_method", "http_uri",
                                   "http_proto", "status", "size", "agent", "http_headers"),
                     Arrays.stream(hello.getArgumentArray())
                           .map(argument -> ((SingleFieldAppendingMarker) argument).getFieldName())
                           .collect(Collectors.toList()));
        // Accept is configured too, but absent from the request.
        assertEquals("http_headers={x-request-id=abc}", hello.getArgumentArray()[9].toString());

        // Count 2, because the appender list keeps the first request's event for the rest of the
        // test.
        ILoggingEvent missing = send("GET /missing HTTP/1.1\r\nUser-Agent: probe\r\n", 2);
        // With no X-Forwarded-For, the loopback address of the socket is logged; the size is
        // matched loosely because the 404 body is built by the server.
        String client = InetAddress.getLoopbackAddress().getHostAddress();
        assertTrue(missing.getFormattedMessage(), missing.getFormattedMessage()
                .matches(Pattern.quote(client) + " - - " + DATE + " \"GET \\S*/missing HTTP/1.1\" 404 \\d+ \"probe\""));
        // An empty map, not an absent field, when none of the configured headers arrive.
        assertEquals("http_headers={}", missing.getArgumentArray()[9].toString());
    }

    @Test
    public void defaultAddressModeIgnoresForwardedFor() {
        HttpFields fields = new HttpFields();
        fields.put(HttpHeader.X_FORWARDED_FOR, "203.0.113.7");
        // A request with no channel or stream; the metadata alone supplies method, URI and version
        // for the log line.
        Request request = new Request(null, null);
        request.setMetaData(new MetaData.Request("GET", new HttpURI("/hello"), HttpVersion.HTTP_1_1, fields));
        // The port, 4000, does not appear in the line; only the host address does.
        request.setRemoteAddr(new InetSocketAddress(InetAddress.getLoopbackAddress(), 4000));

        // The mocked Response returns zero for every number, so both the status and the size log
        // as 0.
        new Slf4jStructuredRequestLog(logger, Slf4jStructuredRequestLog.RemoteAddress.DEFAULT, Collections.emptySet())
                .log(request, Mockito.mock(Response.class));

        // A response that was never committed logs status 0, and the time stamp is in GMT.
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress()
                     + " - - [1970-01-01T00:00:00Z] \"GET /hello HTTP/1.1\" 0 0 \"-\"",
                     appender.list.get(0).getFormattedMessage());
    }

    /** Sends a request on its own connection and returns the access log line that makes the count. */
    private ILoggingEvent send(String head, int count) throws IOException, InterruptedException {
        // Connection: close makes the server close the socket after replying, so the read loop
        // below ends on -1.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // HTTP/1.1 needs a Host header, and the blank line ends the request head.
            socket.getOutputStream().write((head + "Host: localhost\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            while (in.read() != -1) {
                // The response is read to its end so that the server has finished with it.
            }
        }
        // Jetty logs once the exchange completes, which can be just after the client has its answer.
        for (int i = 0; i < 100 && appender.list.size() < count; i++) {
            Thread.sleep(50);
        }
        List<ILoggingEvent> events = appender.list;
        // An exact count also catches a request that was logged twice.
        assertEquals(count, events.size());
        return events.get(count - 1);
    }
}
