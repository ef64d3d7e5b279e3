/*
 * Declares typed channel attribute keys for per-connection state (a read-timeout count, cap and
 * paper flags, counters and the device entity), with helpers that store and read them on a
 * channel. A null key makes setAttr do nothing and getAttr return null.
 */
package com.talmevia.yundayin.util;

import com.talmevia.yundayin.domain.entity.DeviceEntity;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

public class NettyUtil {
    /**
     * valueOf returns the pooled key for each name, so one key object is shared by all channels
     * while each channel holds its own value.
     */
    public static AttributeKey<Integer> CHANNEL_TAG_READ_TIMEOUT    = AttributeKey.valueOf("CHANNEL_TAG_READ_TIMEOUT");
    public static AttributeKey<Boolean> CHANNEL_TAG_CAP_FLAG        = AttributeKey.valueOf("CHANNEL_TAG_CAP_FLAG");
    public static AttributeKey<Boolean> CHANNEL_TAG_PAPER_FLAG      = AttributeKey.valueOf("CHANNEL_TAG_PAPER_FLAG");
    public static AttributeKey<Integer> MAC_ADDRESS_COUNT           = AttributeKey.valueOf("MAC_ADDRESS_COUNT");
    public static AttributeKey<DeviceEntity> DEVICE_INFO            = AttributeKey.valueOf("DEVICE_INFO");
    public static AttributeKey<Integer> WIFI_NAME_COUNT             = AttributeKey.valueOf("WIFI_NAME_COUNT");
    public static AttributeKey<Integer> IP_COUNT             = AttributeKey.valueOf("IP_COUNT");
    public static <T> void setAttr(Channel channel, AttributeKey<T> attributeKey, T data){
        if (attributeKey != null) {channel.attr(attributeKey).set(data);}
    }

    public static <T> T getAttr(Channel channel,AttributeKey<T> attributeKey){
        if (attributeKey == null) return null;
        // Returns null when the attribute was never set on this channel.
        return channel.attr(attributeKey).get();
    }

}
