/*
 * Publishes a sync message for an encoded-rule request: the whole request object is serialized to
 * JSON with fastjson and handed to an injected proxy MQ producer, using a configured topic and a
 * tag that ends with the request's center.
 */
package com.zenronix.plugin.encoded.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.ohaotian.plugin.mq.proxy.ProxyMessage;
import com.ohaotian.plugin.mq.proxy.ProxyMessageProducer;
import com.zenronix.plugin.encoded.service.CfcEncodedRedisSerialSyncService;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedRedisSerialSyncReqBo;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedRedisSerialSyncRspBo;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 编码规则同步流水
 *
 */
@Service
public class CfcEncodedRedisSerialSyncServiceImpl implements CfcEncodedRedisSerialSyncService {

    @Resource(name = "cfcEncodedRedisSerialSendMqServiceProvider")
    private ProxyMessageProducer cfcEncodedRedisSerialSendMqServiceProvider;

    /**
     * The topic and the tag each fall back to their own property name as the literal value when
     * the property is not set.
     */
    @Value("${CFC_ENCODED_REDIS_SYNC_TOPIC:CFC_ENCODED_REDIS_SYNC_TOPIC}")
    private String encodedRedisSyncTopic;

    @Value("${CFC_ENCODED_REDIS_SYNC_TAG:CFC_ENCODED_REDIS_SYNC_TAG}")
    private String encodedRedisSyncTag;

    @Override
    public CfcEncodedRedisSerialSyncRspBo sendEncodedRedisSerialSyncMsg(CfcEncodedRedisSerialSyncReqBo reqBo) {
        CfcEncodedRedisSerialSyncRspBo rspBo = new CfcEncodedRedisSerialSyncRspBo();

        // With the default tag and center "A", the tag becomes "CFC_ENCODED_REDIS_SYNC_TAGA"; a
        // null center gives a tag ending in "null".
        cfcEncodedRedisSerialSendMqServiceProvider.send(new ProxyMessage(encodedRedisSyncTopic, encodedRedisSyncTag + reqBo.getCenter(), JSONObject.toJSONString(reqBo)));

        // The response is returned as constructed; nothing from the send is copied into it.
        return rspBo;
    }
}
