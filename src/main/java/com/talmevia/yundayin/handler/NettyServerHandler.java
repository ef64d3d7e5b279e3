/*
 * Handles traffic from connected devices on a shared Netty channel handler, keeping per-channel
 * state in channel attributes rather than in fields. On connect it asks the device for its MAC
 * address. On each read it turns the bytes into uppercase hex, splits them into instructions at
 * "1A" headers, and passes each one to the IType bean whose name InstructionUtil.getType returns.
 * channelRead and userEventTriggered share a read-timeout counter: reads reset it to 1, and each
 * reader-idle event raises it, sending status probes and finally closing the channel.
 */
package com.talmevia.yundayin.handler;

import cn.hutool.extra.spring.SpringUtil;

import com.talmevia.yundayin.instruction.IType;
import com.talmevia.yundayin.instruction.InstructionUtil;
import com.talmevia.yundayin.properties.CommonProperty;
import com.talmevia.yundayin.util.ChannelUtil;
import com.talmevia.yundayin.util.NettyUtil;
import com.talmevia.yundayin.util.RedisUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p> 处理客户端消息 </p>
 */
@Component
@ChannelHandler.Sharable
public class NettyServerHandler extends ChannelInboundHandlerAdapter {
    private final static Logger log = LoggerFactory.getLogger(NettyServerHandler.class);

    public final ChannelUtil channelUtil;

    public final RedisUtils redisUtils;

    public final CommonProperty commonProperty;

    /**
     * 客户端连接会触发此方法
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        log.info("Channel active......");

        // 客户端连接上服务器，发送获取Mac地址指令
        ctx.writeAndFlush(InstructionUtil.MAC_ADDRESS);
    }

    /**
     * 客户端断开会触发此方法
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        log.info("Channel inActive......");
        channelUtil.getMac(ctx.channel());
        // 断开连接，移除连接信息
        channelUtil.removeChannel(ctx.channel());
    }

    /**
     * 服务端监听到客户端活动 -- 在客户端连接时候会触发
     */
    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        log.info("Channel registered......");
    }

    /**
     * 服务端监听到客户端掉线--客户端断开连接时候会触发
     */
    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        log.info("Channel unregistered......");
    }

    /**
     * 服务器接受客户端发来的数据消息
     */
    @Override
    // 这个msg 就是客户端传过来的字节
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            // 收到数据，重置读超时次数
            NettyUtil.setAttr(ctx.channel(), NettyUtil.CHANNEL_TAG_READ_TIMEOUT, 1);
            // The cast expects an earlier pipeline stage to deliver byte arrays; anything else
            // throws ClassCastException, which is caught below.
            byte[] bytes = (byte[])msg;
            // 先转换成16进制字符
            String result = Hex.encodeHexString(bytes, false);

            // 在初始化连接时候会拿取mac地址
            String mac = channelUtil.getMac(ctx.channel());

            log.info("服务器收到消息【{}】: {}", mac, result);
            int index = 0;
            List<String> hexStrList = new ArrayList<>();
            // 按偶数位上的 1A 指令头把消息拆分成多条指令
            for (int i = 2; i < result.length() - 1; i++) {
                if(result.charAt(i) == '1' && result.charAt(i + 1) == 'A' && i % 2 == 0){
                    hexStrList.add(result.substring(index, i));
                    index = i;
                }
                // Appends the remaining tail once the scan reaches the final byte position.
                if(i == result.length() - 2){
                    hexStrList.add(result.substring(index));
                }
            }
            for (String newHexStr : hexStrList) {
                // The returned type string is used as a Spring bean name, and that bean must
                // implement IType.
                IType instructionType = SpringUtil.getBean(InstructionUtil.getType(newHexStr), IType.class);
                instructionType.handle(mac, newHexStr, ctx);
            }

        } catch (Exception e) {
            // Exceptions end here, so this path never reaches exceptionCaught and never closes the
            // channel.
            e.printStackTrace();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        log.error("【{}, channelId:{}】 netty 服务发生异常：{}",
                channelUtil.getMac(ctx.channel()), ctx.channel().id().asShortText(), cause.getMessage());
        cause.printStackTrace();
        // 发生异常，关闭Channel连接
        ctx.close();
    }

    public NettyServerHandler(ChannelUtil channelUtil, RedisUtils redisUtils, CommonProperty commonProperty) {
        this.channelUtil = channelUtil;
        this.redisUtils = redisUtils;
        this.commonProperty = commonProperty;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        Channel channel = ctx.channel();
        String mac = channelUtil.getMac(channel);
        // A channel with no recorded MAC is closed.
        if(StringUtils.isBlank(mac)){
            log.info("无法获取设备mac地址");
            ctx.close();
        }
        if (evt instanceof IdleStateEvent) {
            // channel 还是活跃的
            if (channel.isActive()) {
                IdleStateEvent event = (IdleStateEvent) evt;
                    // 超过一定时间没有通信
                    if (IdleState.READER_IDLE.equals(event.state())) {
                        // Trace after a read leaves 1: the first idle event sets it to 2; events
                        // two to four each send a probe and raise it to 5; the fifth closes the
                        // channel. A missing attribute counts as 1.
                        Integer i = NettyUtil.getAttr(channel, NettyUtil.CHANNEL_TAG_READ_TIMEOUT);
                        if (i == null) {
                            i = 1;
                        }
                        if (i == 2 || i == 3 || i == 4) {
                            // 读超时第2到4次，发送打印状态指令尝试通信
                            log.info("客户端【mac: {} 的 channelId: {}】 的 read_idle: {} 第 {} 触发了", mac, channel.id().asShortText(), event.state(), i);
                            ctx.writeAndFlush(InstructionUtil.PRINT_STATUS);
                            log.info("客户端【mac: {} 的 channelId: {}】发送 1F112F 指令检测连接状态", mac, channel.id().asShortText());
                        } else if (i >= 5) {
                            // 读超时达到5次，客户端没有通信，断开连接
                            log.info("客户端【mac: {} 的 channelId:{}】连续2分半钟没有向服务端发送心跳或者其他消息，服务端主动断开连接", mac, channel.id().asShortText());
                            ctx.close();
                            // Returning skips both the increment and the hand-off to the next
                            // handler.
                            return;
                        }
                        NettyUtil.setAttr(channel, NettyUtil.CHANNEL_TAG_READ_TIMEOUT, ++i);
                    }
                }
            // TODO 写超时
            super.userEventTriggered(ctx, evt);
        }
    }

    /**
     * Reads the string in pairs of uppercase hex digits, so "4142" gives 4*16+1=65 and 4*16+2=66,
     * which decode as "AB" in the platform default charset. An odd trailing character is dropped
     * because the length is halved.
     */
    public static String hexStr2Str(String hexStr) {
        String str = "0123456789ABCDEF";
        char[] hexArr = hexStr.toCharArray();
        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int n = str.indexOf(hexArr[2 * i]) * 16;
            n += str.indexOf(hexArr[2 * i + 1]);
            bytes[i] = (byte) (n & 0xff);
        }
        return new String(bytes);
    }

}
