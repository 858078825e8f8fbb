/*
 * Publishes a guarantee-renewal sync request as a JSON message through the producer bean
 * umcMmcGuaranteeRenewalSendMqServiceProvider, on a topic and tag read from configuration, and
 * returns a response object with nothing set on it.
 */
package com.zenronix.plugin.encoded.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.ohaotian.plugin.mq.proxy.ProxyMessage;
import com.ohaotian.plugin.mq.proxy.ProxyMessageProducer;
import com.zenronix.plugin.encoded.service.UmcMmcGuaranteeRenewalSyncService;
import com.zenronix.plugin.encoded.service.bo.UmcGuaranteeRenewalSyncReqBo;
import com.zenronix.plugin.encoded.service.bo.UmcGuaranteeRenewalSyncRspBo;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @className UmcMmcGuaranteeRenewalSyncServiceImpl
 * @description 发送担保续期同步Mmc消息实现类
 */
@Service
public class UmcMmcGuaranteeRenewalSyncServiceImpl implements UmcMmcGuaranteeRenewalSyncService {

    /**
     * Injected by bean name, so a producer with exactly this name must be registered.
     */
    @Resource(name="umcMmcGuaranteeRenewalSendMqServiceProvider")
    private ProxyMessageProducer umcMmcGuaranteeRenewalSendMqServiceProvider;

    /**
     * Without the property, the topic has the same name as the property key.
     */
    @Value("${UMC_MMC_GUARANTEE_RENEWAL_SYNC_TOPIC:UMC_MMC_GUARANTEE_RENEWAL_SYNC_TOPIC}")
    private String guaranteeRenewalSyncTopic;

    /**
     * Tag * is used when the property is absent.
     */
    @Value("${UMC_MMC_GUARANTEE_RENEWAL_SYNC_TAG:*}")
    private String guaranteeRenewalSyncTag;

    @Override
    public UmcGuaranteeRenewalSyncRspBo sendGuaranteeRenewalSyncMsg(UmcGuaranteeRenewalSyncReqBo reqBo) {
        UmcGuaranteeRenewalSyncRspBo rspBo = new UmcGuaranteeRenewalSyncRspBo();
        // The whole request object becomes the message body through fastjson; nothing from the
        // send is copied into the response.
        umcMmcGuaranteeRenewalSendMqServiceProvider.send(
                new ProxyMessage(guaranteeRenewalSyncTopic,
                        guaranteeRenewalSyncTag,
                        JSONObject.toJSONString(reqBo)));
        return rspBo;
    }
}
