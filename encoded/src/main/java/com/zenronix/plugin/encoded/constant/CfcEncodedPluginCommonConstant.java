/*
 * Holds string constants in nested static classes: time-partition types for serial numbering,
 * "1"/"0" flag pairs for validity, extension and restart, and the "org" relation type.
 */
package com.zenronix.plugin.encoded.constant;

public class CfcEncodedPluginCommonConstant {
    public static final class EncodedSerialEffType{
        /**
         * 日期，用于区分不同日期的编码
         */
        public static final String DATE = "date";
        /**
         * 年份，只会根据年份dao字段去生成编码的流水
         */
        public static final String YEAR = "year";
        /**
         * 月份，只会根据月份dao字段去生成编码的流水
         */
        public static final String MOUTH = "month";
        /**
         * 日份，只会根据日份dao字段去生成编码的流水
         */
        public static final String DAY = "day";
        /**
         * 不区分时间，以某一个开始编号为主
         */
        public static final String NONE = "none";
        /**
         * 短日期，只会根据年最后两位dao去生成编码的流水
         */
        public static final String SHORT_YEAR = "shotYear";
    }

    /**
     * 有效性标志
     */
    public static final class EncodedSerialEffFlag {
        /**
         * Flag values are strings, so compare them with equals; they fit the String effFlag field
         * of CfcEncodedSerialPO.
         */
        public static final String VALID = "1";
        public static final String INVALID = "0";
    }

    public static final class EncodedSerialRelType {
        public static final  String ORG="org";
    }
    /**
     * Same "1"/"0" encoding as EncodedSerialEffFlag, so the three flag classes hold
     * interchangeable values; the class used only names which meaning is intended.
     */
    public static final class EncodedSerialExtendFlag {
        public static final String VALID = "1";
        public static final String INVALID = "0";
    }
    public static final class EncodedSerialRestartFlag {
        public static final String VALID = "1";
        public static final String INVALID = "0";
    }
}
