/*
 * Registers two beans for guarantee-renewal sync messages. One is a message config built from the
 * PID, topic and tag properties. The other is a producer that publishes with that config. Unlike
 * the Redis serial sync configuration, no center suffix is appended to the id or the tag.
 */
package com.zenronix.plugin.encoded.mq;

import com.ohaotian.plugin.mq.proxy.DefaultProxyMessageConfig;
import com.ohaotian.plugin.mq.proxy.impl.ProxyProducerFactoryBean;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 编码中心
 */
@Configuration
public class UmcMmcGuaranteeRenewalSyncConfiguration {

  @Value("${UMC_MMC_GUARANTEE_RENEWAL_SYNC_PID:UMC_MMC_GUARANTEE_RENEWAL_SYNC_PID}")
  private String guaranteeRenewalSyncPid;
  @Value("${UMC_MMC_GUARANTEE_RENEWAL_SYNC_CID:UMC_MMC_GUARANTEE_RENEWAL_SYNC_CID}")
  private String guaranteeRenewalSyncCid;
  @Value("${UMC_MMC_GUARANTEE_RENEWAL_SYNC_TOPIC:UMC_MMC_GUARANTEE_RENEWAL_SYNC_TOPIC}")
  private String guaranteeRenewalSyncTopic;
  /**
   * The tag defaults to "*" rather than to its own property name, as the other settings here do.
   */
  @Value("${UMC_MMC_GUARANTEE_RENEWAL_SYNC_TAG:*}")
  private String guaranteeRenewalSyncTag;

  @Bean("umcMmcGuaranteeRenewalSyncMqDefaultProxyMessageConfig")
  public DefaultProxyMessageConfig defaultProxyMessageConfig(){
    DefaultProxyMessageConfig defaultProxyMessageConfig = new DefaultProxyMessageConfig();
    defaultProxyMessageConfig.setId(guaranteeRenewalSyncPid);
    defaultProxyMessageConfig.setSubject(guaranteeRenewalSyncTopic);
    String[] tags = {guaranteeRenewalSyncTag};
    defaultProxyMessageConfig.setTags(tags);
    return defaultProxyMessageConfig;
  }

  @Bean(value = "umcMmcGuaranteeRenewalSendMqServiceProvider",initMethod = "startup", destroyMethod = "shutdown")
  public ProxyProducerFactoryBean proxyProducerFactoryBean(){
    ProxyProducerFactoryBean proxyProducerFactoryBean = new ProxyProducerFactoryBean();
    proxyProducerFactoryBean.setMessageConfig(defaultProxyMessageConfig());
    return proxyProducerFactoryBean;
  }

}
