/*
 * Consumes MQ messages that ask for a serial-number sync. Each message's JSON content is parsed
 * into CfcEncodedSerialMqSyncBO. Only when its center equals the injected ENCODED_CENTER value is
 * it copied into a request BO and passed to CfcEncodedSerialMqSyncService. Both fields are
 * injected by Spring, so onMessage relies on a container-managed instance.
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

/**
 * 编号生成同步方式mq同步redis消费类
 */
public class CfcEncodedSerialSyncServiceConsumer extends DefaultProxyMessageConfig implements ProxyMessageConsumer {
    private static final Logger log = LoggerFactory.getLogger(CfcEncodedSerialSyncServiceConsumer.class);
    /**
     * Compared with the message's center by equals on this value, so a message whose center is
     * null or different never reaches the sync service.
     */
    @Value("${ENCODED_CENTER}")
    private String encodedCenter;
    @Autowired
    private CfcEncodedSerialMqSyncService cfcEncodedSerialMqSyncService;
    /**
     * Every path acknowledges the message, whether the sync fails or the center differs, so no
     * message is redelivered; a failed sync is logged.
     */
    @Override
    public ProxyConsumerStatus onMessage(ProxyMessage proxyMessage) {
        //  解析消息体
        CfcEncodedSerialMqSyncBO cfcEncodedSerialMqSyncBO = JSONObject.parseObject(proxyMessage.getContent(), CfcEncodedSerialMqSyncBO.class);
        // Logs the parsed object serialized again, so JSON fields the BO does not declare are
        // dropped from the log.
        log.info("cfcEncodedSerialMqSyncBO : {}", JSONObject.toJSONString(cfcEncodedSerialMqSyncBO));
        //集中部署模式下 判断当前环境是不是对应的省份环境
        if (encodedCenter.equals(cfcEncodedSerialMqSyncBO.getCenter())) {
            // 调同步服务
            CfcEncodedSerialMqSyncServiceReqBO cfcEncodedSerialMqSyncServiceReqBO = new CfcEncodedSerialMqSyncServiceReqBO();
            // Copies properties by matching name; the two BOs share restartFlag, center, id,
            // encodedRuleCode and relId.
            BeanUtils.copyProperties(cfcEncodedSerialMqSyncBO, cfcEncodedSerialMqSyncServiceReqBO);
            // Any exception is logged and the message counts as consumed.
            try {
                // The returned response object is discarded.
                cfcEncodedSerialMqSyncService.syncMqEncodedSerial(cfcEncodedSerialMqSyncServiceReqBO);
            } catch (Exception e) {
                log.error("编码规则变更同步异常：", e);
                //  同步失败时同样确认消费
                return ProxyConsumerStatus.CONSUME_SUCCESS;
            }
            return ProxyConsumerStatus.CONSUME_SUCCESS;
        }
        return ProxyConsumerStatus.CONSUME_SUCCESS;
    }
}
