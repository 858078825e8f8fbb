/*
 * Handles each serial sync message by parsing its JSON body into a sync request and skipping any
 * whose center differs from this node's ENCODED_CENTER. For a matching center it loads serial rows
 * by serial ID and prefix, then passes the first row's id and the difference to
 * updateGenerateValue. Every path returns CONSUME_SUCCESS, even failures, so errors show up only
 * in the error log.
 */
package com.zenronix.plugin.encoded.mq;

import com.alibaba.fastjson.JSONObject;
import com.ohaotian.plugin.mq.proxy.DefaultProxyMessageConfig;
import com.ohaotian.plugin.mq.proxy.ProxyMessage;
import com.ohaotian.plugin.mq.proxy.ProxyMessageConsumer;
import com.ohaotian.plugin.mq.proxy.status.ProxyConsumerStatus;
import com.zenronix.plugin.encoded.constant.CfcEncodedPluginRspConstant;
import com.zenronix.plugin.encoded.dao.CfcEncodedSerialGenerateMapper;
import com.zenronix.plugin.encoded.dao.po.CfcEncodedSerialGeneratePO;
import com.zenronix.plugin.encoded.exception.CfcEncodedPluginBusinessException;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedRedisSerialSyncReqBo;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * 编码redis更新流水号消息队列消费者
 **/
public class CfcEncodedRedisSerialServiceConsumer extends DefaultProxyMessageConfig implements ProxyMessageConsumer {

    private static final Logger log = LoggerFactory.getLogger(CfcEncodedRedisSerialServiceConsumer.class);

    @Value("${ENCODED_CENTER}")
    private String encodedCenter;

    @Autowired
    private CfcEncodedSerialGenerateMapper cfcEncodedSerialGenerateMapper;

    @Override
    public ProxyConsumerStatus onMessage(ProxyMessage proxyMessage) {
        try {
            CfcEncodedRedisSerialSyncReqBo redisSerialSyncReqBo = JSONObject.parseObject(proxyMessage.getContent(), CfcEncodedRedisSerialSyncReqBo.class);
            // A message with a null center, or with another center's name, fails this check and is
            // acknowledged without any database work.
            if (encodedCenter.equals(redisSerialSyncReqBo.getCenter())) {
                CfcEncodedSerialGeneratePO selectCfcEncodedSerialGeneratePO = new CfcEncodedSerialGeneratePO();
                selectCfcEncodedSerialGeneratePO.setSerialId(redisSerialSyncReqBo.getSerialId());
                selectCfcEncodedSerialGeneratePO.setGeneratePrefix(redisSerialSyncReqBo.getGeneratePrefix());
                // Rows are looked up by serial ID and prefix. Only the first returned row
                // is updated.
                List<CfcEncodedSerialGeneratePO> encodedSerialGenerateResult = cfcEncodedSerialGenerateMapper.getList(selectCfcEncodedSerialGeneratePO);
                // A null or empty lookup result raises a business exception, which the catch below
                // logs.
                if (Objects.isNull(encodedSerialGenerateResult) || encodedSerialGenerateResult.size() <= 0) {
                    throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "流水号不存在");
                }
                // Math.toIntExact throws when the difference is outside int range, and a null
                // difference fails on unboxing; both end in the catch below.
                int updateFlag = cfcEncodedSerialGenerateMapper.updateGenerateValue(encodedSerialGenerateResult.get(0).getId(), Math.toIntExact(redisSerialSyncReqBo.getSerialNumberDifference()));
                // The update returns the count of changed rows, so zero means no row was changed.
                if (updateFlag < 1) {
                    throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "尝试更新流水号失败");
                }
            }
        }catch (Exception e){
            // Parse errors, a missing row and a failed update all reach here and are only logged.
            log.error("Redis获取编码更新流水号消息队列消费者异常：",e);
            return ProxyConsumerStatus.CONSUME_SUCCESS;
        }
        return ProxyConsumerStatus.CONSUME_SUCCESS;
    }
}
