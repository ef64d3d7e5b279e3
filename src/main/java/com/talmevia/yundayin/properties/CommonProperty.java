package com.talmevia.yundayin.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 公共配置
 */
@Data
@ConfigurationProperties(prefix = "common")
public class CommonProperty {

    /**
     * 打印机连接的TCP端口
     */
    private Integer tcpPort;
}
