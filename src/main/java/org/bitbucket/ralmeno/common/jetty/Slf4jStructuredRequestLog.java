package org.bitbucket.ralmeno.common.jetty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static net.logstash.logback.argument.StructuredArguments.keyValue;
import static net.logstash.logback.argument.StructuredArguments.value;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.http.MetaData;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.DateCache;
import org.slf4j.Logger;

/**
 * {@link RequestLog} implementation that writes request and response information to SLF4J as structured logging.
 */
public class Slf4jStructuredRequestLog implements RequestLog {
    /**
     * How to treat the remote address when both the 'X-Forwarded-For' header and the remote address are available.
     */
    public enum RemoteAddress {
        /**
         * Prioritises the 'X-Forwarded-For' header value over the remote address.
         */
        PREFER_PROXY,

        /**
         * Uses the remote address only, ignoring the 'X-Forwarded-For' header.
         */
        DEFAULT
    }

    private static final String HTTP_HEADER_NAME_FORWARDED_FOR = HttpHeader.X_FORWARDED_FOR.toString();
    private static final String HTTP_HEADER_NAME_USER_AGENT = HttpHeader.USER_AGENT.toString();

    private final RemoteAddress addressMode;
    private final Set<String> headerNamesToLog;
    private final DateCache logDateCache;
    private final boolean logHeaders;
    private final int logHeadersCapacity;
    private final Logger logger;

    /**
     * Constructor.
     *
     * @param logger
     *         the logger to write request and response information to
     * @param addressMode
     *         how to treat the remote address when both the 'X-Forwarded-For' header and the remote address are
     *         available
     * @param headerNames
     *         names of headers to log, which must be immutable if a non-empty set is provided to ensure
     *         thread-safe logging
     */
    public Slf4jStructuredRequestLog(Logger logger, RemoteAddress addressMode, Set<String> headerNames) {
        this.logger = Objects.requireNonNull(logger, "logger");
        this.addressMode = Objects.requireNonNull(addressMode, "addressMode");
        // The wrapper blocks writes through this field but still reflects the caller's set, which
        // is why the caller must hand over an immutable set.
        this.headerNamesToLog = Collections.unmodifiableSet(Objects.requireNonNull(headerNames, "headerNames"));
        // Worked out once so that log() can skip allocating a header map when no header names are
        // configured.
        this.logHeaders = !headerNamesToLog.isEmpty();
        // Sized so a HashMap with the default 0.75 load factor holds every configured header
        // without resizing. For example, 3 names give 3 / 0.75 + 1 = 5 buckets.
        this.logHeadersCapacity = (int) (headerNamesToLog.size() / 0.75 + 1d);
        // The pattern ends in a literal 'Z', which is only correct because the zone is fixed to
        // GMT.
        this.logDateCache = new DateCache("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT, "GMT");
    }

    @Override
    public void log(Request request, Response response) {
        String addr = null;
        // The forwarded header is logged as it arrives, so under PREFER_PROXY it may list several
        // comma-separated addresses. The remote address is used only when that header is absent.
        if (RemoteAddress.PREFER_PROXY == addressMode) {
            addr = request.getHeader(HTTP_HEADER_NAME_FORWARDED_FOR);
        }
        if (addr == null) {
            addr = request.getRemoteAddr();
        }

        String formattedDate = logDateCache.format(request.getTimeStamp());

        String agent = request.getHeader(HTTP_HEADER_NAME_USER_AGENT);
        if (agent == null) {
            agent = "-";
        }

        Authentication authentication = request.getAuthentication();
        String auth = "-";
        // Only an authenticated user yields a name. Any other authentication state, including
        // null, is logged as "-".
        if (authentication instanceof Authentication.User) {
            auth = ((Authentication.User) authentication).getUserIdentity().getUserPrincipal().getName();
        }

        HttpURI httpURI = request.getHttpURI();
        String uri = "-";
        if (httpURI != null) {
            uri = httpURI.toString();
        }

        String method = request.getMethod();
        if (method == null) {
            method = "-";
        }

        String protocol = request.getProtocol();
        if (protocol == null) {
            protocol = "-";
        }

        // Stays 0 when the response was never committed, so a logged status of 0 means no response
        // metadata was sent.
        int status = 0;
        MetaData.Response committedMetaData = response.getCommittedMetaData();
        if (committedMetaData != null) {
            status = committedMetaData.getStatus();
        }

        long written = 0L;
        HttpChannel httpChannel = response.getHttpChannel();
        if (httpChannel != null) {
            written = httpChannel.getBytesWritten();
        }

        // The shared immutable empty map is used when headers are off, so nothing is allocated per
        // request.
        Map<String, String> headers = Collections.emptyMap();
        if (logHeaders) {
            headers = new HashMap<>(logHeadersCapacity);
            for (String headerName : headerNamesToLog) {
                String value = request.getHeader(headerName);
                if (value != null) {
                    // Keys are lower-cased so the logged field names match whatever case the
                    // configuration used. A header missing from the request is left out rather
                    // than logged as null.
                    headers.put(headerName.toLowerCase(Locale.ROOT), value);
                }
            }
        }

        // The message follows the shape of a combined access-log line. The header map is attached
        // only as a structured key-value and never appears in the formatted text.
        logger.info("{} - {} [{}] \"{} {} {}\" {} {} \"{}\"",
                    value("remote_addr", addr),
                    value("authentication", auth),
                    value("timestamp", formattedDate),
                    value("http_method", method),
                    value("http_uri", uri),
                    value("http_proto", protocol),
                    value("status", status),
                    value("size", written),
                    value("agent", agent),
                    keyValue("http_headers", headers));
    }
}
