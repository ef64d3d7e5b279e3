/*
 * Holds shared constants: Redis key names all built on one system prefix, device status codes,
 * expiry values and a default DPI.
 */
package com.talmevia.yundayin.constant;

public class Constant {
    // 设备信息缓存有效时间
    public static final long DEVICE_REDIS_EXPIRE_TIME = 1800L;
    /**
     * Every key below is built on this prefix, so DEVICE expands to "yundayin:device:".
     */
    public static final String SYSTEM = "yundayin:";
    public static final String DEVICE = SYSTEM + "device:";
    /**
     * These status codes are boxed Integers, so compare them through intValue() or against an int,
     * because == between two Integer objects compares references.
     */
    public static final Integer DEVICE_OFFLINE = 0;
    public static final Integer DEVICE_ONLINE = 1;
    public static final Integer DEVICE_BUSY = 2;
    /**
     * Keys ending in ':' are namespaces that take a suffix, while the lock, list and queue-name
     * keys have none.
     */
    public static final String FIRMWARE_UPGRADE = SYSTEM + "firmwareUpgrade:";
    public static final String PRINT_DATA = SYSTEM + "printData:";
    public static final String PRINT_JOB = SYSTEM + "printJob:";
    public static final String APP = SYSTEM + "app:";

    public static final String PRINT_COUNT = SYSTEM + "printCount:";
    public static final String PRINT_JOB_LOCK = SYSTEM + "printJobLock:";
    public static final String PRINT_SCHEDULED_JOB_LOCK = SYSTEM + "printScheduledJobLock";
    public static final String FIRMWARE_UPGRADE_JOB_LOCK = SYSTEM + "firmwareUpgradeJobLock";
    public static final String FIRMWARE_UPGRADE_LIST = SYSTEM + "firmwareUpgradeList";
    public static final String FIRMWARE_UPGRADE_RECORD_ID = SYSTEM + "firmwareUpgradeRecordId:";
    public static final String UNCAP_STATUS_TYPE = SYSTEM + "uncapStatusType:";
    public static final String PAPER_STATUS_TYPE = SYSTEM + "paperStatusType:";
    /**
     * 60 * 10 evaluates to 600.
     */
    public static final Long EXPIRE_TIME = 60 * 10L;
    public static final String PRINT_DATA_JOB_LOCK = SYSTEM + "printDataJobLock";
    /**
     * Fallback resolution of 203, stored as an Integer like the status codes.
     */
    public static final Integer DEFAULT_DPI = 203;
    public static final String MODEL_DPI = SYSTEM + "modelDpi:";
    public static final String DPI_PAPER = SYSTEM + "dpiPaper:";
    public static final String FIRMWARE_UPGRADE_ENTITY = SYSTEM + "firmwareUpgrade:entity:";
    public static final String QUEUE_NAME = SYSTEM + "queueName";
    public static final String PRINT_SUCCESS_QUEUE_JOB = SYSTEM + "printSuccessJob:";
    public static final String SEND_PRINT_STATUS_FLAG = SYSTEM + "sendPrintStatusFlag:";
}
