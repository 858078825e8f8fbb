/*
 * Builds the two message-queue beans for encoded serial sync from configuration properties: a
 * producer config identified by the producer group, and the sync consumer given its consumer
 * group, topic and tags. Each property falls back to the default written after the colon when it
 * is not set.
 */
package com.zenronix.plugin.encoded.config.mq;

import com.ohaotian.plugin.mq.proxy.DefaultProxyMessageConfig;
import com.zenronix.plugin.encoded.mq.CfcEncodedSerialSyncServiceConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CfcMqEncodedSerialSyncServiceConfiguration {

    private static final Logger log = LoggerFactory.getLogger(CfcMqEncodedSerialSyncServiceConfiguration.class);

    /**
     * 配置中心编码规则同步消息生产者组
     */
    @Value("${CFC_ENCODED_SERIAL_SYNC_PID:GID_UMC_ENCODED_SERIAL_SYNC_TOPIC}")
    private String encodedSerialSyncPid;

    /**
     * 本中心编码规则同步消息消费者组
     */
    @Value("${CFC_ENCODED_SERIAL_SYNC_CID:GID_UMC_ENCODED_SERIAL_SYNC_TOPIC}")
    private String encodedSerialSyncCid;

    /**
     * 配置中心编码规则同步消息生产者主题信息
     */
    @Value("${CFC_ENCODED_SERIAL_SYNC_TOPIC:UMC_ENCODED_SERIAL_SYNC_TOPIC}")
    private String encodedSerialSyncTopic;

    /**
     * The single tag value becomes the consumer's only tag and defaults to an asterisk.
     */
    @Value("${CFC_ENCODED_SERIAL_SYNC_TAG:*}")
    private String encodedSerialSyncTag;

    /**
     * No default is given after the placeholder, so the property must be resolvable when this
     * configuration is created.
     */
    @Value("${ENCODED_CENTER}")
    private String encodedCenter;


    @Bean("cfcSyncEncodedSerialMqSyncProxyMessageConfig")
    public DefaultProxyMessageConfig defaultProxyMessageConfig() {
        // Only the producer group id is set on this config.
        DefaultProxyMessageConfig defaultProxyMessageConfig = new DefaultProxyMessageConfig();
        defaultProxyMessageConfig.setId(encodedSerialSyncPid);
        return defaultProxyMessageConfig;
    }


    @Bean("cfcSyncEncodedServiceConsumer")
    public CfcEncodedSerialSyncServiceConsumer cfcSyncEncodedServiceConsumer() {
        log.debug("消息参数=====");
        CfcEncodedSerialSyncServiceConsumer cfcEncodedSerialSyncServiceConsumer = new CfcEncodedSerialSyncServiceConsumer();
        cfcEncodedSerialSyncServiceConsumer.setId(encodedSerialSyncCid);
        cfcEncodedSerialSyncServiceConsumer.setSubject(encodedSerialSyncTopic);
        // The tag property is not split, so the array always holds exactly one element.
        String[] tags = new String[]{encodedSerialSyncTag};
        cfcEncodedSerialSyncServiceConsumer.setTags(tags);

        return cfcEncodedSerialSyncServiceConsumer;
    }

    public static void main(String[] args) {

        System.out.println("CFC_ENCODED_SERIAL_SYNC_PID".equals("CFC_ENCODED_SERIAL_SYNC_PID"));
    }
}
