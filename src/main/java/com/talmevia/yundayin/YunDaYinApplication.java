/*
 * Boots the Spring application with asynchronous methods, caching and scheduled tasks switched on
 * for the whole context.
 */
package com.talmevia.yundayin;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableAsync
@EnableCaching
@EnableScheduling
@SpringBootApplication
public class YunDaYinApplication {

	public static void main(String[] args) {
		SpringApplication.run(YunDaYinApplication.class, args);
	}

}
