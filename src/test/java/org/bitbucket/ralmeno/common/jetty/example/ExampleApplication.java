package org.bitbucket.ralmeno.common.jetty.example;

import org.bitbucket.ralmeno.common.jetty.config.JettyConfig;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A service that joins the library as any other would, by importing {@link JettyConfig}. Kept under
 * src/test so that it stays out of the library's jar.
 */
@SpringBootApplication
@Import(JettyConfig.class)
@RestController
public class ExampleApplication
{

    /**
     * The five-byte body is the size 5 that the access log test expects.
     */
    @GetMapping("/hello")
    public String hello()
    {
        return "hello";
    }

    /**
     * Starts the example service by hand. The tests build the application themselves.
     */
    public static void main(String[] args)
    {
        SpringApplication.run(ExampleApplication.class, args);
    }

}
