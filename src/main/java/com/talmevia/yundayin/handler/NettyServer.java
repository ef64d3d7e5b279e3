/*
 * Runs the TCP server that printers connect to. start binds the given address and blocks until the
 * bind completes. Each accepted connection gets a pipeline that raises reader-idle events, turns
 * inbound bytes into byte arrays, encodes outbound byte arrays and passes everything to the one
 * injected NettyServerHandler. The two event loop groups are created with the component and
 * released only by the hook that registerShutdownHook installs, so that method has to be called
 * for the threads to stop at JVM exit.
 */
package com.talmevia.yundayin.handler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p> 打印机连接的TCP服务 </p>
 */
@Component
@RequiredArgsConstructor
public class NettyServer {
    private static final Logger log = LoggerFactory.getLogger(NettyServer.class);

    /**
     * 读超时时间（秒），连续5次读超时断开连接
     */
    private static final int READER_IDLE_SECONDS = 30;

    /**
     * One acceptor thread is enough for the single listening socket; the worker group uses Netty's
     * default thread count.
     */
    private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);

    private final EventLoopGroup workerGroup = new NioEventLoopGroup();

    private final NettyServerHandler nettyServerHandler;

    /**
     * 绑定端口，绑定完成后返回
     */
    public void start(InetSocketAddress address) throws InterruptedException {
        new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // The idle handler comes first so it sees every read. The handler comes
                        // last so it receives decoded byte arrays. The same handler instance goes
                        // into every connection's pipeline, and Netty accepts that only for a
                        // handler marked sharable.
                        ch.pipeline()
                                .addLast(new IdleStateHandler(READER_IDLE_SECONDS, 0, 0))
                                .addLast(new ByteArrayDecoder())
                                .addLast(new ByteArrayEncoder())
                                .addLast(nettyServerHandler);
                    }
                })
                .bind(address).sync();
        log.info("Netty服务已启动，监听端口: {}", address.getPort());
    }

    public void registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // shutdownGracefully returns at once with a future and does not wait for the loops to
            // finish.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }));
    }
}
