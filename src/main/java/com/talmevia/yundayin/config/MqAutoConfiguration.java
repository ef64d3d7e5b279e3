package com.talmevia.yundayin.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MqAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(MqAutoConfiguration.class);

    // 广播模式的exchange
    public static final String UNBIND_EXCHANGE = "com.talmevia.yundayin.unbind.fanout";
    public static final String PRINT_STATUS_EXCHANGE = "com.talmevia.yundayin.printStatus.fanout";
}
