/*
 * Receives MQ proxy messages about encoding-rule changes and parses each message's JSON content
 * into a sync object. If the message's center matches this instance's configured center, the
 * fields are copied into a request object and handed to the sync service. Messages for any other
 * center are acknowledged without doing anything.
 */
package com.zenronix.plugin.encoded.mq;

import com.alibaba.fastjson.JSONObject;
import com.ohaotian.plugin.mq.proxy.DefaultProxyMessageConfig;
import com.ohaotian.plugin.mq.proxy.ProxyMessage;
import com.ohaotian.plugin.mq.proxy.ProxyMessageConsumer;
import com.ohaotian.plugin.mq.proxy.status.ProxyConsumerStatus;
import com.zenronix.plugin.encoded.service.CfcEncodedSerialMqSyncService;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialMqSyncBO;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialMqSyncServiceReqBO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class CfcEncodedSerialSyncServiceConsumer extends DefaultProxyMessageConfig implements ProxyMessageConsumer {
    private static final Logger log = LoggerFactory.getLogger(CfcEncodedSerialSyncServiceConsumer.class);

    /**
     * Filled from the ENCODED_CENTER property and compared with each message's center to decide
     * whether this instance applies the change.
     */
    @Value("${ENCODED_CENTER}")
    private String encodedCenter;

    @Autowired
    private CfcEncodedSerialMqSyncService cfcEncodedSerialMqSyncService;

    @Override
    public ProxyConsumerStatus onMessage(ProxyMessage proxyMessage) {
        CfcEncodedSerialMqSyncBO cfcEncodedSerialMqSyncBO = JSONObject.parseObject(proxyMessage.getContent(), CfcEncodedSerialMqSyncBO.class);
        log.error("接收修改配置mq：cfcEncodedSerialMqSyncBO : {}", JSONObject.toJSONString(cfcEncodedSerialMqSyncBO));
        // The configured value is the receiver of equals, so a message with a null or different
        // center falls through to the final return; for example, configured "A" and message center
        // "B" skips the sync.
        if (encodedCenter.equals(cfcEncodedSerialMqSyncBO.getCenter())) {
            CfcEncodedSerialMqSyncServiceReqBO cfcEncodedSerialMqSyncServiceReqBO = new CfcEncodedSerialMqSyncServiceReqBO();
            // Spring BeanUtils copies same-named properties with compatible types from the message
            // object to the request; any request field with no match keeps its default.
            BeanUtils.copyProperties(cfcEncodedSerialMqSyncBO, cfcEncodedSerialMqSyncServiceReqBO);
            try {
                cfcEncodedSerialMqSyncService.syncMqEncodedSerial(cfcEncodedSerialMqSyncServiceReqBO);
            }
            //run exception，mq close
            catch (Exception e) {
                log.error("编码规则变更同步异常：", e);
                // Every path, including a failed sync, returns CONSUME_SUCCESS, so a message is
                // never reported as unconsumed; a failed sync is logged.
                return ProxyConsumerStatus.CONSUME_SUCCESS;
            }
            return ProxyConsumerStatus.CONSUME_SUCCESS;

        }
        return ProxyConsumerStatus.CONSUME_SUCCESS;
    }
}
