/*
 * Handles paper-status replies by exact match. Out-of-paper sets the channel's paper flag to
 * FALSE, marks the device in Redis and passes the reason to PrintJobService.proceedHandler.
 * Paper-loaded sets the flag to TRUE, clears that Redis mark and queries print status at most once
 * per throttle-key lifetime. MachineFreeType reads the same channel flag before sending data.
 */
package com.talmevia.yundayin.instruction.impl;

import com.talmevia.yundayin.constant.Constant;
import com.talmevia.yundayin.instruction.BaseType;
import com.talmevia.yundayin.instruction.IType;
import com.talmevia.yundayin.instruction.InstructionUtil;
import com.talmevia.yundayin.service.PrintJobService;
import com.talmevia.yundayin.util.NettyUtil;
import com.talmevia.yundayin.util.RedisUtils;

import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("PaperStatusType")
@AllArgsConstructor
public class PaperStatusType extends BaseType implements IType {

    private static final Logger log = LoggerFactory.getLogger(PaperStatusType.class);

    private final PrintJobService printJobService;

    private final RedisUtils redisUtils;

    @Override
    public void handle(String mac, String hexStr, ChannelHandlerContext ctx) {
        doHandle(mac, hexStr, ctx);
    }

    @Override
    public void run(String mac, String hexStr, ChannelHandlerContext ctx) {
        // A blank mac returns before any flag is changed.
        if (StringUtils.isBlank(mac)) {
            return;
        }
        if (Objects.equals(hexStr, "1A0688")) {
            log.info("【{}】缺纸类型:{}", mac, hexStr);
            NettyUtil.setAttr(ctx.channel(), NettyUtil.CHANNEL_TAG_PAPER_FLAG, Boolean.FALSE);
            // 标记打印机缺纸
            redisUtils.set(Constant.PAPER_STATUS_TYPE + mac,1);
            this.printJobService.proceedHandler(mac, "打印机缺纸");
        } else if (Objects.equals(hexStr, "1A0689")) {
            log.info("【{}】上纸类型:{}", mac, hexStr);
            NettyUtil.setAttr(ctx.channel(), NettyUtil.CHANNEL_TAG_PAPER_FLAG, Boolean.TRUE);
            // While the SEND_PRINT_STATUS_FLAG key exists, further paper-loaded replies only set
            // the channel flag and clear this mark, without another status query.
            redisUtils.del(Constant.PAPER_STATUS_TYPE + mac);
            // 未设置查询标记时才查询状态,标记10秒过期,防止频繁刷查询状态
            if(!redisUtils.hasKey(Constant.SEND_PRINT_STATUS_FLAG + mac)){
                // 获取打印机打印状态
                ctx.writeAndFlush(InstructionUtil.PRINT_STATUS);
                // 10秒过期
                redisUtils.set(Constant.SEND_PRINT_STATUS_FLAG + mac,1,10L);
            }
        }
        else{
            // Any other reply, including one with extra characters, changes nothing and is logged
            // as an error.
            log.error("【{}】设备回复信息无法解析:{}", mac,hexStr);
        }
    }
}
