/*
 * On Spring Boot startup, registers the Netty server's shutdown hook, then starts it listening on
 * the configured TCP port.
 */
package com.talmevia.yundayin.handler;

import com.talmevia.yundayin.properties.CommonProperty;

import java.net.InetSocketAddress;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 启动设备连接，开始监听设备状态
 * </p>
 */
@Component
public class NettyServerRunner implements CommandLineRunner {
    @Autowired
    private CommonProperty commonProperty;

    @Autowired
    private NettyServer nettyServer;

    @Override
    public void run(String... args) throws Exception {
        nettyServer.registerShutdownHook();
        nettyServer.start(new InetSocketAddress("0.0.0.0", commonProperty.getTcpPort()));
    }
}
