/*
 * Names the two fanout exchanges that carry device commands and print-status requests, and
 * supplies the message converter those payloads pass through. The converter restricts which
 * serialized classes may be rebuilt from incoming bodies.
 */
package com.talmevia.yundayin.config;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.amqp.support.converter.SimpleMessageConverter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MqAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(MqAutoConfiguration.class);

    // 广播模式的exchange
    public static final String UNBIND_EXCHANGE = "com.talmevia.yundayin.unbind.fanout";
    /**
     * NettyController publishes only a plain mac string here, so no Java deserialization is
     * involved.
     */
    public static final String PRINT_STATUS_EXCHANGE = "com.talmevia.yundayin.printStatus.fanout";

    /**
     * The unbind fanout carries a Java-serialized Map<String, byte[]>: only those classes may be
     * deserialized.
     */
    @Bean
    public MessageConverter messageConverter() {
        SimpleMessageConverter converter = new SimpleMessageConverter();
        // "[B" is the JVM name of byte[]; with HashMap it is the only class pattern accepted, so
        // any other serialized class in a received body is refused.
        converter.setAllowedListPatterns(Arrays.asList("java.util.HashMap", "[B"));
        return converter;
    }
}
