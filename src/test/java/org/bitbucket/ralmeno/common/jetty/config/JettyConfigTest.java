/*
 * Starts the example service with chosen jetty.* properties, takes the running Jetty Server out of
 * the Spring context, and checks that the connectors, thread pool and request log reflect those
 * properties. Each test starts its own context, and the after-test hook closes it.
 */
package org.bitbucket.ralmeno.common.jetty.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.bitbucket.ralmeno.common.jetty.Slf4jStructuredRequestLog;
import org.bitbucket.ralmeno.common.jetty.example.ExampleApplication;
import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.junit.After;
import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.boot.context.embedded.jetty.JettyEmbeddedServletContainer;
import org.springframework.context.ConfigurableApplicationContext;

public class JettyConfigTest
{

    /**
     * Stays null when start fails, which is why close checks it.
     */
    private ConfigurableApplicationContext context;

    @After
    public void close()
    {
        if (context != null)
        {
            context.close();
        }
    }

    @Test
    public void appliesEverySettingToTheStartedServer()
    {
        // PT12S is 12 s, seen on the connector as 12000 ms; PT45S becomes the pool's 45000 ms idle
        // timeout.
        Server server = start("jetty.timeout.idle=PT12S", "jetty.threads.min=4", "jetty.threads.max=50",
                              "jetty.threads.timeout.idle=PT45S");

        // Every connector has to carry the timeout, not only the first one.
        for (Connector connector : server.getConnectors())
        {
            assertEquals(12000L, ((AbstractConnector) connector).getIdleTimeout());
        }
        QueuedThreadPool threadPool = (QueuedThreadPool) server.getThreadPool();
        assertEquals(4, threadPool.getMinThreads());
        assertEquals(50, threadPool.getMaxThreads());
        assertEquals(45000, threadPool.getIdleTimeout());
        // The pool's name comes from the configuration; no property sets it.
        assertEquals("jetty-pool", threadPool.getName());
        assertTrue(server.getRequestLog() instanceof Slf4jStructuredRequestLog);
    }

    @Test
    public void disabledAccessLogLeavesJettyWithoutRequestLog()
    {
        // With the log turned off, Jetty is given no request log at all, rather than a silent one.
        assertNull(start("jetty.accesslog.enabled=false").getRequestLog());
    }

    private Server start(String... properties)
    {
        // Port 0 picks a free port, so tests can run beside one another or beside a running
        // service.
        context = new SpringApplicationBuilder(ExampleApplication.class).properties("server.port=0")
                                                                        .properties(properties)
                                                                        .run();
        // The casts depend on the embedded container being Jetty in a Spring Boot embedded web
        // context.
        return ((JettyEmbeddedServletContainer) ((EmbeddedWebApplicationContext) context).getEmbeddedServletContainer())
            .getServer();
    }

}
