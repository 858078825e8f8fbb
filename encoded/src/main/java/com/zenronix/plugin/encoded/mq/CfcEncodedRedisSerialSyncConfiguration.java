/*
 * Wires one MQ topic for Redis serial-number sync in both directions: a message config and a
 * producer that publish, and a consumer that subscribes. The producer id, the consumer id and the
 * tag all append the ENCODED_CENTER value, while the topic is not suffixed. Both sides therefore
 * use the same center-specific tag under a shared topic.
 */
package com.zenronix.plugin.encoded.mq;

import com.ohaotian.plugin.mq.proxy.DefaultProxyMessageConfig;
import com.ohaotian.plugin.mq.proxy.impl.ProxyProducerFactoryBean;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 编码中心-Redis流水号同步
 *
 */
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
  public DefaultProxyMessageConfig defaultProxyMessageConfig(){
    DefaultProxyMessageConfig defaultProxyMessageConfig = new DefaultProxyMessageConfig();
    // With the defaults and ENCODED_CENTER set to C1, the id becomes
    // "CFC_ENCODED_REDIS_SYNC_PIDC1" and the tag becomes "CFC_ENCODED_REDIS_SYNC_TAGC1".
    defaultProxyMessageConfig.setId(encodedRedisSyncPid+encodedCenter);
    defaultProxyMessageConfig.setSubject(encodedRedisSyncTopic);
    String[] tags = {encodedRedisSyncTag+encodedCenter};
    defaultProxyMessageConfig.setTags(tags);
    return defaultProxyMessageConfig;
  }

  /**
   * Spring calls startup after the bean is created and shutdown when the context closes.
   */
  @Bean(value = "cfcEncodedRedisSerialSendMqServiceProvider",initMethod = "startup", destroyMethod = "shutdown")
  public ProxyProducerFactoryBean proxyProducerFactoryBean(){
    ProxyProducerFactoryBean proxyProducerFactoryBean = new ProxyProducerFactoryBean();
    // In a @Configuration class this call is intercepted and returns the message-config bean
    // registered above, not a fresh instance.
    proxyProducerFactoryBean.setMessageConfig(defaultProxyMessageConfig());
    return proxyProducerFactoryBean;
  }

  @Bean("cfcEncodedRedisSerialServiceConsumer")
  public CfcEncodedRedisSerialServiceConsumer cfcEncodedRedisSerialServiceConsumer(){
    CfcEncodedRedisSerialServiceConsumer cfcEncodedRedisSerialServiceConsumer = new CfcEncodedRedisSerialServiceConsumer();
    // The consumer tag equals the producer tag, so it subscribes to the messages this producer
    // publishes on the topic.
    cfcEncodedRedisSerialServiceConsumer.setId(encodedRedisSyncCid+encodedCenter);
    cfcEncodedRedisSerialServiceConsumer.setSubject(encodedRedisSyncTopic);
    String[] tags = {encodedRedisSyncTag+encodedCenter};
    cfcEncodedRedisSerialServiceConsumer.setTags(tags);
    return cfcEncodedRedisSerialServiceConsumer;
  }
}
