/*
 * Forwards raw command bytes from the unbind fanout exchange to connected printers. Each message
 * maps a MAC to the bytes to send. Every instance receives it through its own anonymous queue and
 * writes only to the MACs it holds a channel for, logging each command in hex once its write
 * completes.
 */
package com.talmevia.yundayin.listen;

import com.talmevia.yundayin.config.MqAutoConfiguration;
import com.talmevia.yundayin.util.ChannelUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Hex;
import org.springframework.amqp.rabbit.annotation.Exchange;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.QueueBinding;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.handler.annotation.Payload;

/**
 * 一个消息可以被多个消费者使用
 *
 */

@Slf4j
@Configuration
@RequiredArgsConstructor
public class UnBindListen {
    /**
     * Supplies the MAC-to-channel lookup used for each map entry.
     */
    private final ChannelUtil channelUtil;

    /**
     * 处理fanout类型的交换器，@Queue未指定名字，会自动创建匿名队列
     */
    @RabbitListener(bindings = @QueueBinding(
            value = @Queue,
            exchange = @Exchange(value = MqAutoConfiguration.UNBIND_EXCHANGE, type = "fanout")))
    public void handlerFanout(@Payload Map<String, byte[]> payload) {
        log.info("fanout receive:{}", payload);
        // Each entry is handled on its own, so a MAC with no channel is logged and skipped without
        // affecting the others in the same message.
        payload.forEach((mac, msg) -> {
            Channel channel = channelUtil.getInstance().get(mac);
            if (channel != null) {
                // writeBytes copies msg into a growable heap buffer, and writeAndFlush hands that
                // reference-counted buffer to Netty, which releases it after the write.
                ByteBuf buff = Unpooled.buffer();
                buff.writeBytes(msg);
                channel.writeAndFlush(buff)
                        .addListener((ChannelFutureListener) future -> {
                            if (future.isSuccess()) {
                                // encodeHexString with false gives uppercase hex, so the bytes
                                // 0x1A, 0x05 log as 1A05.
                                log.info("向【{}】:发送指令：{}", mac, Hex.encodeHexString(msg, false));
                            } else {
                                log.info("向【{}】:发送指令 {}", mac, Hex.encodeHexString(msg, false));
                            }
                        });
            } else {
                // Nothing is queued for a device that is not connected to this instance.
                log.info("【{}】:未连接服务器（解绑）", mac);
            }
        });
    }
}
