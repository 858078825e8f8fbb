/*
 * Builds the two Spring beans for the encoded-serial sync message queue: a proxy message config
 * whose id is the producer id property, and a consumer whose id and single tag are each prefixed
 * with the ENCODED_CENTER value. Every property except ENCODED_CENTER falls back to its own key
 * name when unset.
 */
package com.zenronix.plugin.encoded.config.mq;

import com.ohaotian.plugin.mq.proxy.DefaultProxyMessageConfig;
import com.zenronix.plugin.encoded.mq.CfcEncodedSerialSyncServiceConsumer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CfcMqEncodedSerialSyncServiceConfiguration {

    @Value("${CFC_ENCODED_SERIAL_SYNC_PID:CFC_ENCODED_SERIAL_SYNC_PID}")
    private String encodedSerialSyncPid;

    @Value("${CFC_ENCODED_SERIAL_SYNC_CID:CFC_ENCODED_SERIAL_SYNC_CID}")
    private String encodedSerialSyncCid;

    @Value("${CFC_ENCODED_SERIAL_SYNC_TOPIC:CFC_ENCODED_SERIAL_SYNC_TOPIC}")
    private String encodedSerialSyncTopic;

    @Value("${CFC_ENCODED_SERIAL_SYNC_TAG:CFC_ENCODED_SERIAL_SYNC_TAG}")
    private String encodedSerialSyncTag;

    /**
     * Unlike the other properties this one has no fallback, and its value is prepended to both the
     * consumer id and the tag.
     */
    @Value("${ENCODED_CENTER}")
    private String encodedCenter;


    /**
     * The explicit bean name lets this config be injected by name next to other proxy message
     * configs.
     */
    @Bean("cfcSyncEncodedSerialMqSyncProxyMessageConfig")
    public DefaultProxyMessageConfig defaultProxyMessageConfig() {
        DefaultProxyMessageConfig defaultProxyMessageConfig = new DefaultProxyMessageConfig();
        defaultProxyMessageConfig.setId(encodedSerialSyncPid);
        return defaultProxyMessageConfig;
    }

    @Bean("cfcSyncEncodedServiceConsumer")
    public CfcEncodedSerialSyncServiceConsumer cfcSyncEncodedServiceConsumer() {
        CfcEncodedSerialSyncServiceConsumer cfcEncodedSerialSyncServiceConsumer = new CfcEncodedSerialSyncServiceConsumer();
        // Plain concatenation with no separator, so with center "EC" and the default cid the id
        // becomes "ECCFC_ENCODED_SERIAL_SYNC_CID".
        String cid = encodedCenter + encodedSerialSyncCid;
        cfcEncodedSerialSyncServiceConsumer.setId(cid);
        // The topic is not prefixed, so consumers built with different center values share one
        // topic and differ only in id and tag.
        cfcEncodedSerialSyncServiceConsumer.setSubject(encodedSerialSyncTopic);
        String tag = encodedCenter + encodedSerialSyncTag;
        // The consumer subscribes to exactly one tag, built the same way as the id.
        String[] tags = {tag};
        cfcEncodedSerialSyncServiceConsumer.setTags(tags);
        return cfcEncodedSerialSyncServiceConsumer;
    }
}
