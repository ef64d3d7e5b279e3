/*
 * Holds the fixed byte commands the server writes to printers and a prefix table that classifies
 * incoming hex messages. getType scans that table for the key the message starts with and returns
 * the simple class name of the matching handler, or NoneType's name when nothing matches.
 */
package com.talmevia.yundayin.instruction;

import com.talmevia.yundayin.instruction.impl.CancelPrintType;
import com.talmevia.yundayin.instruction.impl.ChipType;
import com.talmevia.yundayin.instruction.impl.FinishPrintType;
import com.talmevia.yundayin.instruction.impl.FirmwareVersionType;
import com.talmevia.yundayin.instruction.impl.HeartBeatType;
import com.talmevia.yundayin.instruction.impl.IPAddressType;
import com.talmevia.yundayin.instruction.impl.MacAddressType;
import com.talmevia.yundayin.instruction.impl.MachineBusyType;
import com.talmevia.yundayin.instruction.impl.MachineFreeType;
import com.talmevia.yundayin.instruction.impl.NoneType;
import com.talmevia.yundayin.instruction.impl.PaperStatusType;
import com.talmevia.yundayin.instruction.impl.SnType;
import com.talmevia.yundayin.instruction.impl.TemperatureType;
import com.talmevia.yundayin.instruction.impl.UncapStatusType;
import com.talmevia.yundayin.instruction.impl.WifiType;

import java.util.HashMap;
import java.util.Map;

/**
 * Static members only; nothing here keeps per-device state.
 */
public class InstructionUtil {

    /**
     * 获取mac地址
     */
    public static final byte[] MAC_ADDRESS = {31, 17, 32};

    /**
     * 获取打印状态
     */
    public static final byte[] PRINT_STATUS = {31, 17, 47};

    /**
     * 获取固件版本
     */
    public static final byte[] FIRMWARE_VERSION = {31, 17, 7};

    /**
     * 获取IP地址
     */
    public static final byte[] IP_ADDRESS = {31, 17, 62};

    /**
     * 获取连接的wifi名称
     */
    public static final byte[] WIFI_NAME = {31, 17, 46};

    /**
     * 获取心跳
     */
    public static final byte[] HEART_BEAT = {31, 17, 45};

    /**
     * 解绑
     */
    public static final byte[] UNBIND = {27, 78, 22};

    /**
     * 离线
     */
    public static final byte[] OFFLINE = {31, 17, 68, 1};

    /**
     * 获取芯片
     */
    public static final byte[] CHIP = {31, 17, 56};

    /**
     * 固件升级
     */
    public static final byte[] FIRMWARE_UPGRADE = {31, 17, 20};

    /**
     * 固件校验
     */
    public static final byte[] FIRMWARE_VERIFY = {31, 17, 21};

    /**
     * 固件包取消
     */
    public static final byte[] FIRMWARE_CANCEL = {31, 17, 22};

    /**
     * 获取纸张状态
     */
    public static final byte[] PAPER_STATUS = {31, 17, 17};

    /**
     * 获取开盖状态
     */
    public static final byte[] UNCAP_STATUS = {31, 17, 18};

    /**
     * 获取sn码
     */
    public static final byte[] SN = {31, 17, 9};

    /**
     * 获取打印机头部温度
     */
    public static final byte[] TEMPERATURE = {31, 17, 19};

    /**
     * Keys are uppercase hex prefixes of device replies and values are handler class simple names;
     * no key is a prefix of another, so at most one key can match a message.
     */
    private static final Map<String, String> receiveMap;

    static {
        // HashMap iteration order is unspecified, so getType is deterministic only while prefixes
        // stay non-overlapping; adding "1A1D" next to "1A1D00" would make the result depend on
        // iteration order.
        receiveMap = new HashMap<>();
        // BaseType.before also checks this prefix to avoid requesting a MAC address in response to
        // the MAC reply itself.
        receiveMap.put("1A0D", MacAddressType.class.getSimpleName());
        receiveMap.put("1A1801", HeartBeatType.class.getSimpleName());
        receiveMap.put("1A0F0C", FinishPrintType.class.getSimpleName());
        // This key and the next share "1A1D" and differ only in the third byte, so both must keep
        // their full six characters.
        receiveMap.put("1A1D00", MachineFreeType.class.getSimpleName());
        receiveMap.put("1A1D01", MachineBusyType.class.getSimpleName());
        receiveMap.put("1A33", IPAddressType.class.getSimpleName());
        receiveMap.put("1A07", FirmwareVersionType.class.getSimpleName());
        receiveMap.put("1A1C", WifiType.class.getSimpleName());
        receiveMap.put("1A17", ChipType.class.getSimpleName());
        receiveMap.put("1A05", UncapStatusType.class.getSimpleName());
        receiveMap.put("1A06", PaperStatusType.class.getSimpleName());
        receiveMap.put("1A08", SnType.class.getSimpleName());
        receiveMap.put("1A03", TemperatureType.class.getSimpleName());
        receiveMap.put("1A0BB8", CancelPrintType.class.getSimpleName());
    }

    /**
     * Matching is case-sensitive and hex must be non-null: "1A0F0C00" gives FinishPrintType,
     * lowercase "1a0f0c00" gives NoneType, and a bare "1A1D" matches neither six-character key and
     * also gives NoneType.
     */
    public static String getType(String hex) {
        String type = NoneType.class.getSimpleName();
        for (String prefix : receiveMap.keySet()) {
            if (hex.startsWith(prefix)) {
                type = receiveMap.get(prefix);
                // Stopping at the first hit loses nothing, since non-overlapping keys leave no
                // other key that could match.
                break;
            }
        }
        return type;
    }

}
