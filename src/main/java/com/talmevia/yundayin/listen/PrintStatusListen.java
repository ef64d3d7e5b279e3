/*
 * Consumes broadcast requests to refresh a printer's status. Each instance bound to the fanout
 * exchange gets its own anonymous queue, so every instance receives every MAC, and only one
 * holding that device's channel acts. For a connected device it first re-queries the cover and
 * paper state while Redis still marks them, clears the device's queue-empty flag, then sends the
 * print-status command and logs whether the write succeeded.
 */
package com.talmevia.yundayin.listen;

import com.talmevia.yundayin.config.MqAutoConfiguration;
import com.talmevia.yundayin.constant.Constant;
import com.talmevia.yundayin.instruction.InstructionUtil;
import com.talmevia.yundayin.util.ChannelUtil;
import com.talmevia.yundayin.util.RedisUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Hex;
import org.springframework.amqp.rabbit.annotation.Exchange;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.QueueBinding;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Component;

/**
 * 获取打印状态的消息广播消费者
 *
 */

@Slf4j
@Component
@RequiredArgsConstructor
public class PrintStatusListen {
    /**
     * Looks up the live Netty channel for a MAC.
     */
    private final ChannelUtil channelUtil;
    private final RedisUtils redisUtils;

    /**
     * 处理fanout类型的交换器，@Queue未指定名字，会自动创建匿名队列
     */
    @RabbitListener(bindings = @QueueBinding(
            value = @Queue,
            exchange = @Exchange(value = MqAutoConfiguration.PRINT_STATUS_EXCHANGE, type = "fanout")))
    public void handlerFanout(@Payload String mac) {
        log.info("【{}】接收到获取打印状态消息", mac);
        // A null channel means this instance holds no connection for that MAC.
        Channel channel = channelUtil.getInstance().get(mac);
        if (channel != null) {
            // 如果有开盖字样，则发送查询开盖
            if (redisUtils.hasKey(Constant.UNCAP_STATUS_TYPE + mac)) {
                channel.writeAndFlush(InstructionUtil.UNCAP_STATUS);
            }
            // 如果没纸标识为true，则发送查询缺纸
            if (redisUtils.hasKey(Constant.PAPER_STATUS_TYPE + mac)) {
                channel.writeAndFlush(InstructionUtil.PAPER_STATUS);
            }
            // 查询之前先把标识置为false
            ChannelUtil.QUEUE_IS_EMPTY_MAP.put(mac, Boolean.FALSE);
            // 每次接收到生产者消息，立即向打印机发送获取打印状态命令
            channel.writeAndFlush(InstructionUtil.PRINT_STATUS)
                    .addListener((ChannelFutureListener) future -> {
                        // The listener runs once the write completes, so success means the bytes
                        // reached the socket, not that the printer has replied.
                        if (future.isSuccess()) {
                            log.info("向【{}】:发送指令：{}，成功", mac, Hex.encodeHexString(InstructionUtil.PRINT_STATUS, false));
                        } else {
                            log.info("向【{}】:发送指令 {}，失败", mac, Hex.encodeHexString(InstructionUtil.PRINT_STATUS, false));
                        }
                    });
        } else {
            // With no channel, nothing is sent and the message is not retried.
            log.info("【{}】:未连接服务器（获取打印状态）", mac);
        }


    }
}
