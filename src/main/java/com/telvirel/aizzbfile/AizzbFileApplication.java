/*
 * Boots the Spring Boot file service from this package and turns on Spring's support for running
 * @Scheduled methods.
 */
package com.telvirel.aizzbfile;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class AizzbFileApplication {

    public static void main(String[] args) {
        SpringApplication.run(AizzbFileApplication.class, args);
    }
}
