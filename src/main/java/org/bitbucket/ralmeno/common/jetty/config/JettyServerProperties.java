/*
 * Holds the jetty.* settings for the embedded server as three nested groups: connector idle
 * timeout, access log switch and header names, and thread pool sizes and idle timeout. Each group
 * is a final field exposed only by a getter, so Spring Boot binds keys such as
 * jetty.threads.timeout.idle through the getter into the instance that already exists, and that
 * instance keeps its built-in default when the key is absent.
 */
package org.bitbucket.ralmeno.common.jetty.config;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The {@code jetty.*} settings that {@link JettyConfig} applies to the embedded Jetty server.
 */
@ConfigurationProperties(prefix = "jetty")
public class JettyServerProperties
{

    // Jetty's own connector idle timeout.
    private final Timeout timeout = new Timeout(Duration.ofSeconds(30));

    /**
     * Logging is on unless jetty.accesslog.enabled=false, and no headers are logged unless listed.
     */
    private final Accesslog accesslog = new Accesslog();

    private final Threads threads = new Threads();

    public Timeout getTimeout()
    {
        return timeout;
    }

    public Accesslog getAccesslog()
    {
        return accesslog;
    }

    public Threads getThreads()
    {
        return threads;
    }

    /**
     * Reused by the connector and the thread pool, each with its own default; the constructor is
     * package-private, so only this file sets those defaults.
     */
    public static class Timeout
    {

        /**
         * Bound from ISO-8601 text such as PT12S.
         */
        private Duration idle;

        Timeout(Duration idle)
        {
            this.idle = idle;
        }

        public Duration getIdle()
        {
            return idle;
        }

        public void setIdle(Duration idle)
        {
            this.idle = idle;
        }

    }

    public static class Accesslog
    {

        private boolean enabled = true;

        // Names of the request headers to log, none by default.
        private Set<String> headers = new HashSet<>();

        public boolean isEnabled()
        {
            return enabled;
        }

        public void setEnabled(boolean enabled)
        {
            this.enabled = enabled;
        }

        public Set<String> getHeaders()
        {
            return headers;
        }

        /**
         * Replaces the default set; a comma list like X-Request-Id,Accept binds as two names.
         */
        public void setHeaders(Set<String> headers)
        {
            this.headers = headers;
        }

    }

    public static class Threads
    {

        // QueuedThreadPool's own defaults.
        private int min = 8;

        private int max = 200;

        /**
         * Idle time for a pooled thread, 60 seconds unless jetty.threads.timeout.idle is set.
         */
        private final Timeout timeout = new Timeout(Duration.ofSeconds(60));

        public int getMin()
        {
            return min;
        }

        public void setMin(int min)
        {
            this.min = min;
        }

        public int getMax()
        {
            return max;
        }

        public void setMax(int max)
        {
            this.max = max;
        }

        public Timeout getTimeout()
        {
            return timeout;
        }

    }

}
