/*
 * Builds the MQ beans for encoded-serial sync: one proxy message config that carries only the PID,
 * and one consumer set up with a subscription id, a topic and a tag. The ENCODED_CENTER value is
 * appended to both the consumer id and the tag. Each center therefore subscribes under its own id
 * and to its own tag on a shared topic.
 */
package com.zenronix.plugin.encoded.config.mq;

import com.ohaotian.plugin.mq.proxy.DefaultProxyMessageConfig;
import com.zenronix.plugin.encoded.mq.CfcEncodedSerialSyncServiceConsumer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CfcMqEncodedSerialSyncServiceConfiguration {

    /**
     * Each of these four properties falls back to a default equal to its own key when it is not
     * configured.
     */
    @Value("${CFC_ENCODED_SERIAL_SYNC_PID:CFC_ENCODED_SERIAL_SYNC_PID}")
    private String encodedSerialSyncPid;

    @Value("${CFC_ENCODED_SERIAL_SYNC_CID:CFC_ENCODED_SERIAL_SYNC_CID}")
    private String encodedSerialSyncCid;

    @Value("${CFC_ENCODED_SERIAL_SYNC_TOPIC:CFC_ENCODED_SERIAL_SYNC_TOPIC}")
    private String encodedSerialSyncTopic;

    @Value("${CFC_ENCODED_SERIAL_SYNC_TAG:CFC_ENCODED_SERIAL_SYNC_TAG}")
    private String encodedSerialSyncTag;

    /**
     * This property has no default, so the Spring context fails to start if ENCODED_CENTER is not
     * defined.
     */
    @Value("${ENCODED_CENTER}")
    private String encodedCenter;

    @Bean(name = "cfcSyncEncodedSerialMqSyncProxyMessageConfig")
    public DefaultProxyMessageConfig defaultProxyMessageConfig(){
        DefaultProxyMessageConfig defaultProxyMessageConfig = new DefaultProxyMessageConfig();
        defaultProxyMessageConfig.setId(encodedSerialSyncPid);
        return defaultProxyMessageConfig;
    }

    @Bean(name = "cfcSyncEncodedServiceConsumer")
    public CfcEncodedSerialSyncServiceConsumer cfcSyncEncodedServiceConsumer(){
        CfcEncodedSerialSyncServiceConsumer cfcEncodedSerialSyncServiceConsumer=new CfcEncodedSerialSyncServiceConsumer();
        // Appending the center makes the subscription id specific to each center; with the default
        // CID and a center of X, the id is CFC_ENCODED_SERIAL_SYNC_CIDX.
        final String cid = encodedSerialSyncCid + encodedCenter;
        cfcEncodedSerialSyncServiceConsumer.setId(cid);           //订阅关系
        cfcEncodedSerialSyncServiceConsumer.setSubject(encodedSerialSyncTopic); //MQ主题
        final String tag = encodedSerialSyncTag + encodedCenter;
        // The array holds this one suffixed tag, so the consumer subscribes to a single tag.
        String[] tags = {tag};
        cfcEncodedSerialSyncServiceConsumer.setTags(tags);      //订阅TAG
        return cfcEncodedSerialSyncServiceConsumer;
    }
}
