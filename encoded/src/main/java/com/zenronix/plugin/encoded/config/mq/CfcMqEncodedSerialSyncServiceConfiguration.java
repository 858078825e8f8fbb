/*
 * Builds the Spring bean that consumes serial-number sync messages, taking its consumer id, topic
 * and single tag from configuration properties.
 */
package com.zenronix.plugin.encoded.config.mq;

import com.zenronix.plugin.encoded.mq.CfcEncodedSerialSyncServiceConsumer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 编码中心-同步流水号-消费者
 *
 */
@Configuration
public class CfcMqEncodedSerialSyncServiceConfiguration {

  /**
   * A placeholder with a colon falls back to the text after it, so an unset
   * CFC_ENCODED_SERIAL_SYNC_CID gives the literal id "CFC_ENCODED_SERIAL_SYNC_CID".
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
   * This placeholder has no default, so the context fails to start if ENCODED_CENTER cannot be
   * resolved.
   */
  @Value("${ENCODED_CENTER}")
  private String encodedCenter;

  @Bean("cfcSyncEncodedServiceConsumer")
  public CfcEncodedSerialSyncServiceConsumer cfcSyncEncodedServiceConsumer(){
    CfcEncodedSerialSyncServiceConsumer cfcEncodedSerialSyncServiceConsumer = new CfcEncodedSerialSyncServiceConsumer();
    // Unlike the Redis serial sync consumer, the id and tag here carry no center suffix.
    cfcEncodedSerialSyncServiceConsumer.setId(encodedSerialSyncCid);
    cfcEncodedSerialSyncServiceConsumer.setSubject(encodedSerialSyncTopic);
    String[] tags = {encodedSerialSyncTag};
    cfcEncodedSerialSyncServiceConsumer.setTags(tags);
    return cfcEncodedSerialSyncServiceConsumer;
  }
}
