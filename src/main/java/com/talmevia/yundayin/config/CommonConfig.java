package com.talmevia.yundayin.config;

import com.talmevia.yundayin.properties.CommonProperty;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(CommonProperty.class)
public class CommonConfig {
}
