/*
 * Request shared by every method of EncodedSerialGetService and RedisSerialService; Lombok @Data
 * generates its accessors, equals, hashCode and toString.
 */
package com.zenronix.plugin.encoded.service.bo;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 获取流水号 接口能力 请求bo
 */
@Data
public class EncodedSerialGetServiceReqBO implements Serializable {
    private static final long serialVersionUID = -3985352822273576168L;
    private String center;
    private String encodedRuleCode;
    private String orgType;
    private String relType;
    private String relId;
    private String extendFlag;
    private JSONObject replaceJson;
    private List<String> replaceValue;
    /**
     * A boxed Integer, so an unset count arrives as null rather than zero.
     */
    private Integer num;

}
