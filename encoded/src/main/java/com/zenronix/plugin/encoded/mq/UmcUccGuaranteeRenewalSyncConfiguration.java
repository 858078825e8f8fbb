/*
 * Has the same shape as the MMC guarantee-renewal configuration but reads the UMC_UCC_ properties.
 * Its distinct bean names keep the two producers and configs from colliding in one context.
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
public class UmcUccGuaranteeRenewalSyncConfiguration {

  @Value("${UMC_UCC_GUARANTEE_RENEWAL_SYNC_PID:UMC_UCC_GUARANTEE_RENEWAL_SYNC_PID}")
  private String guaranteeRenewalSyncPid;
  @Value("${UMC_UCC_GUARANTEE_RENEWAL_SYNC_CID:UMC_UCC_GUARANTEE_RENEWAL_SYNC_CID}")
  private String guaranteeRenewalSyncCid;
  @Value("${UMC_UCC_GUARANTEE_RENEWAL_SYNC_TOPIC:UMC_UCC_GUARANTEE_RENEWAL_SYNC_TOPIC}")
  private String guaranteeRenewalSyncTopic;
  /**
   * "*" is the only non-name default; every other property falls back to its own name, so an unset
   * topic becomes "UMC_UCC_GUARANTEE_RENEWAL_SYNC_TOPIC".
   */
  @Value("${UMC_UCC_GUARANTEE_RENEWAL_SYNC_TAG:*}")
  private String guaranteeRenewalSyncTag;

  @Bean("umcUccGuaranteeRenewalSyncMqDefaultProxyMessageConfig")
  public DefaultProxyMessageConfig defaultProxyMessageConfig(){
    DefaultProxyMessageConfig defaultProxyMessageConfig = new DefaultProxyMessageConfig();
    defaultProxyMessageConfig.setId(guaranteeRenewalSyncPid);
    defaultProxyMessageConfig.setSubject(guaranteeRenewalSyncTopic);
    String[] tags = {guaranteeRenewalSyncTag};
    defaultProxyMessageConfig.setTags(tags);
    return defaultProxyMessageConfig;
  }

  @Bean(value = "umcUccGuaranteeRenewalSendMqServiceProvider",initMethod = "startup", destroyMethod = "shutdown")
  public ProxyProducerFactoryBean proxyProducerFactoryBean(){
    ProxyProducerFactoryBean proxyProducerFactoryBean = new ProxyProducerFactoryBean();
    proxyProducerFactoryBean.setMessageConfig(defaultProxyMessageConfig());
    return proxyProducerFactoryBean;
  }
}
