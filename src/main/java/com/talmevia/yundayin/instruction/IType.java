package com.talmevia.yundayin.instruction;

import io.netty.channel.ChannelHandlerContext;

/**
 * Entry point for handling one received message from a device.
 */
public interface IType {

    /**
     * 处理指令
     *
     * @param mac   设备mac
     * @param hex   接收的数据
     * @param ctx   通道
     */
    void handle(String mac, String hex, ChannelHandlerContext ctx);

}
