/*
 * Groups the string codes used by the serial records into nested holders: period types ("date",
 * "year", "mouth", "day", "none"), the "org" relation type, and "1"/"0" pairs for validity,
 * extension and restart.
 */
package com.zenronix.plugin.encoded.constant;

/**
 * The three flag holders share the same "1" valid and "0" invalid values, so they are told apart
 * only by which field they are checked against, and comparisons must use string equality.
 */
public class CfcEncodedPluginCommonConstant {

    /**
     * 分词有效类型
     */
    public static final class EncodedSerialEffType {

        /**
         * 日期类型
         */
        public static final String DATE = "date";
        /**
         * 年类型
         */
        public static final String YEAR = "year";
        /**
         * 月模式
         */
        public static final String MOUTH = "mouth";
        /**
         * 日模式
         */
        public static final String DAY = "day";
        /**
         * 长期模式
         */
        public static final String NONE = "none";
    }

    /**
     * 分词（线程）有效性
     */
    public static final class EncodedSerialEffFlag {

        /**
         * 有效性
         */
        public static final String VALID = "1";
        /**
         * 无效性
         */
        public static final String INVALID = "0";
    }

    /**
     * 分词归属关系类型
     */
    public static final class EncodedSerialRelType {

        /**
         * 关联ID类型为机构类型
         */
        public static final String ORG = "org";
    }

    /**
     * 分词扩展位（启用）标志
     */
    public static final class EncodedSerialExtendFlag {

        /**
         * 有效性
         */
        public static final String VALID = "1";
        /**
         *无效性
         */
        public static final String INVALID = "0";
    }

    /**
     * 分词是否需要重新启用标志
     */
    public static final class EncodedSerialRestartFlag {

        /**
         * 有效性
         */
        public static final String VALID = "1";
        /**
         *无效性
         */
        public static final String INVALID = "0";
    }

}
