/*
 * Builds the embedded Jetty container factory from the bound JettyServerProperties. It always adds
 * a customizer that copies the configured idle timeout onto the server's connectors. When the
 * access log is enabled, it adds a second customizer that installs the structured SLF4J request
 * log. It also gives the factory a queued thread pool sized and timed from the same properties,
 * and the nested converter lets those properties be written as ISO-8601 durations.
 */
package org.bitbucket.ralmeno.common.jetty.config;

import java.time.Duration;

import org.bitbucket.ralmeno.common.jetty.Slf4jStructuredRequestLog;
import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.embedded.jetty.JettyEmbeddedServletContainerFactory;
import org.springframework.boot.context.embedded.jetty.JettyServerCustomizer;
import org.springframework.boot.context.properties.ConfigurationPropertiesBinding;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Description;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Registers JettyServerProperties as a bound bean, so Spring can inject it into the factory method
 * below.
 */
@Configuration
@EnableConfigurationProperties(JettyServerProperties.class)
public class JettyConfig
{

    @Bean
    @Description("Provides a custom JettyEmbeddedServletContainerFactory with appropriate settings for default Micros deployments")
    public JettyEmbeddedServletContainerFactory jettyEmbeddedServletContainerFactory(JettyServerProperties config)
    {

        JettyEmbeddedServletContainerFactory factory = new JettyEmbeddedServletContainerFactory();
        // The customizer only runs when the factory builds the server, once connectors exist; the
        // idle value is read now and held in the customizer.
        factory.addServerCustomizers(new ConnectorCustomizer(config.getTimeout()
                                                                   .getIdle()));

        if (config.getAccesslog()
                  .isEnabled())
        {
            // PREFER_PROXY logs the X-Forwarded-For header when the request has one and falls back
            // to the socket address otherwise. The header set is passed as given, and an empty set
            // logs no headers.
            factory.addServerCustomizers(server ->
                                         {
                                             server.setRequestLog(
                                                 new Slf4jStructuredRequestLog(LoggerFactory.getLogger("jetty.RequestLog"),
                                                                               Slf4jStructuredRequestLog.RemoteAddress.PREFER_PROXY,
                                                                               config.getAccesslog()
                                                                                     .getHeaders()));
                                         });
        }

        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setMinThreads(config.getThreads()
                                       .getMin());
        threadPool.setMaxThreads(config.getThreads()
                                       .getMax());
        // Jetty takes an int here, so toIntExact throws ArithmeticException for idle times above
        // Integer.MAX_VALUE milliseconds; for example, PT60S gives 60000.
        threadPool.setIdleTimeout(Math.toIntExact(config.getThreads()
                                                        .getTimeout()
                                                        .getIdle()
                                                        .toMillis()));
        threadPool.setName("jetty-pool");
        factory.setThreadPool(threadPool);

        return factory;
    }

    // Spring Boot 1.x cannot bind java.time.Duration on its own, so the settings are written as
    // ISO-8601 (PT30S). As a member component it comes with every import of this class. The
    // qualifier sits on the type because the binder gathers its converters before @Bean methods
    // are resolved, and so would not see it on one.
    @Component
    @ConfigurationPropertiesBinding
    static class DurationConverter implements Converter<String, Duration>
    {

        @Override
        public Duration convert(String source)
        {
            // Text that is not ISO-8601, such as "30s", makes parse throw DateTimeParseException,
            // which fails property binding.
            return Duration.parse(source);
        }

    }

    static class ConnectorCustomizer implements JettyServerCustomizer
    {

        final Duration idleTimeout;

        ConnectorCustomizer(Duration idleTimeout)
        {
            this.idleTimeout = idleTimeout;
        }

        @Override
        public void customize(Server server)
        {
            for (Connector connector : server.getConnectors())
            {
                // Only AbstractConnector exposes setIdleTimeout, so other connector types keep
                // their own timeout; for example, PT30S sets 30000 ms.
                if (connector instanceof AbstractConnector)
                {
                    ((AbstractConnector) connector).setIdleTimeout(idleTimeout.toMillis());
                }
            }
        }

    }

}
