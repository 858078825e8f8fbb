/*
 * String constants for encoded serial-number settings, grouped into nested classes: date format
 * type, effective flag, related-entity type, extension-bit flag and automatic-restart flag.
 */
package com.zenronix.plugin.encoded.constant;

/**
 * 通用常量
 *
 */
public class CfcEncodedPluginCommonConstant {

    /**
     * Date-format types held as lowercase strings; NONE marks a serial that carries no formatted
     * date part.
     */
    public static final class EncodedSerialEffType{
        /**
         * 日期
         */
        public static final String DATE = "date";
        /**
         * 年
         */
        public static final String YEAR = "year";
        /**
         * 两位年份
         */
        public static final String YEAR_two = "year_two";
        /**
         * 月份
         */
        public static final String MOUTH = "mouth";
        /**
         * 日
         */
        public static final String DAY = "day";
        /**
         * 无需格式化日期
         */
        public static final String NONE = "none";
    }


    /**
     * Flags are the strings "1" and "0", not booleans, so callers must compare them with String
     * equals.
     */
    public static final class EncodedSerialEffFlag{
        /**
         * 当前编码生效
         */
        public static final String VALID = "1";
        /**
         * 当前编码失效
         */
        public static final String INVALID = "0";

    }


    public static final class EncodedSerialRelType{
        /**
         * 机构
         */
        public static final String ORG = "org";

    }

    /**
     * Uses the same "1"/"0" strings as the effective and restart flag classes.
     */
    public static final class EncodedSerialExtendFlag{
        /**
         * 使用扩展位：是
         */
        public static final String VALID = "1";
        /**
         * 使用扩展位：否
         */
        public static final String INVALID = "0";

    }

    public static final class EncodedSerialRestartFlag{
        /**
         * 流水号自动重启：是
         */
        public static final String VALID = "1";
        /**
         * 流水号自动重启：否
         */
        public static final String INVALID = "0";

    }

}
