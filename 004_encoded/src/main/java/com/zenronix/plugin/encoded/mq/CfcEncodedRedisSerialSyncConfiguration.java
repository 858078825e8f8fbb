/*
 * Sets up the producer and consumer beans for the queue that carries serial-number sync messages.
 * The producer factory gets a message config whose id is the producer id property, and Spring
 * calls its startup and shutdown methods. The consumer gets its consumer id and tag with the
 * ENCODED_CENTER value appended, so each center subscribes under its own id and tag on the shared
 * topic. Each of the first four properties falls back to its own key name when unset, but
 * ENCODED_CENTER has no default and must be set.
 */
package com.zenronix.plugin.encoded.mq;

import com.ohaotian.plugin.mq.proxy.DefaultProxyMessageConfig;
import com.ohaotian.plugin.mq.proxy.impl.ProxyProducerFactoryBean;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 编码redis推送消息队列配置类
 **/
@Configuration
public class CfcEncodedRedisSerialSyncConfiguration {

    @Value("${CFC_ENCODED_REDIS_SYNC_PID:CFC_ENCODED_REDIS_SYNC_PID}")
    private String encodedRedisSyncPid;

    @Value("${CFC_ENCODED_REDIS_SYNC_CID:CFC_ENCODED_REDIS_SYNC_CID}")
    private String encodedRedisSyncCid;

    @Value("${CFC_ENCODED_REDIS_SYNC_TOPIC:CFC_ENCODED_REDIS_SYNC_TOPIC}")
    private String encodedRedisSyncTopic;

    @Value("${CFC_ENCODED_REDIS_SYNC_TAG:CFC_ENCODED_REDIS_SYNC_TAG}")
    private String encodedRedisSyncTag;

    @Value("${ENCODED_CENTER}")
    private String encodedCenter;

    @Bean("cfcEncodedRedisSerialSyncMqDefaultProxyMessageConfig")
    public DefaultProxyMessageConfig defaultProxyMessageConfig() {
        DefaultProxyMessageConfig defaultProxyMessageConfig = new DefaultProxyMessageConfig();
        defaultProxyMessageConfig.setId(encodedRedisSyncPid);
        return defaultProxyMessageConfig;
    }

    @Bean(value = "cfcEncodedRedisSerialSendMqServiceProvider", initMethod = "startup", destroyMethod = "shutdown")
    public ProxyProducerFactoryBean proxyProducerFactoryBean() {
        ProxyProducerFactoryBean proxyProducerFactoryBean = new ProxyProducerFactoryBean();
        // In a @Configuration class this call goes through Spring's proxy, so the producer uses
        // the registered config bean rather than a second instance.
        proxyProducerFactoryBean.setMessageConfig(defaultProxyMessageConfig());
        return proxyProducerFactoryBean;
    }

    @Bean("cfcEncodedRedisSerialServiceConsumer")
    public CfcEncodedRedisSerialServiceConsumer cfcEncodedRedisSerialServiceConsumer() {
        CfcEncodedRedisSerialServiceConsumer cfcEncodedRedisSerialServiceConsumer = new CfcEncodedRedisSerialServiceConsumer();
        cfcEncodedRedisSerialServiceConsumer.setId(encodedRedisSyncCid + encodedCenter);
        cfcEncodedRedisSerialServiceConsumer.setSubject(encodedRedisSyncTopic);
        // With the default tag and a center value of A, the consumer subscribes only to tag
        // CFC_ENCODED_REDIS_SYNC_TAGA.
        String[] tags = {encodedRedisSyncTag + encodedCenter};
        cfcEncodedRedisSerialServiceConsumer.setTags(tags);
        return cfcEncodedRedisSerialServiceConsumer;
    }

}
