/*
 * Checks the cache-backed serial path, the consumers for cache-sync and rule-change messages, and
 * the two guarantee-renewal senders. Counters start from nothing in each method because the
 * context is rebuilt after it. The plugin's consumers are driven directly with hand-built
 * ProxyMessage objects whose topic and tag match their subscriptions. The senders are observed
 * through two RecordingConsumer beans. The assertions right after each send expect delivery to
 * have finished when the send returns, as ProxyProducerFactoryBean's in-process producer does.
 */
package com.zenronix.plugin.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.alibaba.fastjson.JSON;
import com.ohaotian.plugin.cache.CacheClient;
import com.ohaotian.plugin.mq.proxy.DefaultProxyMessageConfig;
import com.ohaotian.plugin.mq.proxy.ProxyMessage;
import com.ohaotian.plugin.mq.proxy.ProxyMessageConsumer;
import com.ohaotian.plugin.mq.proxy.status.ProxyConsumerStatus;
import com.zenronix.plugin.encoded.dao.CfcEncodedSerialGenerateMapper;
import com.zenronix.plugin.encoded.dao.CfcEncodedSerialMapper;
import com.zenronix.plugin.encoded.dao.po.CfcEncodedSerialGeneratePO;
import com.zenronix.plugin.encoded.dao.po.CfcEncodedSerialPO;
import com.zenronix.plugin.encoded.exception.CfcEncodedPluginBusinessException;
import com.zenronix.plugin.encoded.service.CfcEncodedSerialGetService;
import com.zenronix.plugin.encoded.service.CfcRedisSerialService;
import com.zenronix.plugin.encoded.service.UmcMmcGuaranteeRenewalSyncService;
import com.zenronix.plugin.encoded.service.UmcUccGuaranteeRenewalSyncService;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialGetServiceReqBO;
import com.zenronix.plugin.encoded.service.bo.UmcGuaranteeRenewalSyncReqBo;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The cache path and the sync, rule-change and guarantee-renewal messages, through the beans as
 * the host wires them, each test on a fresh database and cache.
 */
@SpringBootTest
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
class EncodedSerialMessageTest {

    /** A subscriber that keeps what it receives. */
    static class RecordingConsumer extends DefaultProxyMessageConfig implements ProxyMessageConsumer {

        /**
         * Holds messages in arrival order. Each test gets a new bean because the context is
         * rebuilt, so the list starts empty.
         */
        final List<ProxyMessage> received = new ArrayList<>();

        /**
         * The producer delivers only to consumers whose subject equals the message topic. The
         * single "*" tag matches any message tag.
         */
        RecordingConsumer(String topic) {
            setSubject(topic);
            setTags(new String[] {"*"});
        }

        @Override
        public ProxyConsumerStatus onMessage(ProxyMessage message) {
            received.add(message);
            return ProxyConsumerStatus.CONSUME_SUCCESS;
        }
    }

    @TestConfiguration
    static class Subscribers {

        @Bean
        RecordingConsumer mmcSubscriber() {
            return new RecordingConsumer("UMC_MMC_GUARANTEE_RENEWAL_SYNC_TOPIC");
        }

        @Bean
        RecordingConsumer uccSubscriber() {
            return new RecordingConsumer("UMC_UCC_GUARANTEE_RENEWAL_SYNC_TOPIC");
        }
    }

    @Autowired
    private CfcRedisSerialService redisSerialService;

    @Autowired
    private CfcEncodedSerialGetService cfcEncodedSerialGetService;

    @Autowired
    @Qualifier("cfcEncodedRedisSerialServiceConsumer")
    private ProxyMessageConsumer cfcEncodedRedisSerialServiceConsumer;

    @Autowired
    @Qualifier("cfcSyncEncodedServiceConsumer")
    private ProxyMessageConsumer cfcSyncEncodedServiceConsumer;

    @Autowired
    private UmcMmcGuaranteeRenewalSyncService umcMmcGuaranteeRenewalSyncService;

    @Autowired
    private UmcUccGuaranteeRenewalSyncService umcUccGuaranteeRenewalSyncService;

    @Autowired
    private RecordingConsumer mmcSubscriber;

    @Autowired
    private RecordingConsumer uccSubscriber;

    @Autowired
    private CacheClient cacheClient;

    @Autowired
    private CfcEncodedSerialMapper cfcEncodedSerialMapper;

    @Autowired
    private CfcEncodedSerialGenerateMapper cfcEncodedSerialGenerateMapper;

    private static CfcEncodedSerialGetServiceReqBO request(String json) {
        return JSON.parseObject(json, CfcEncodedSerialGetServiceReqBO.class);
    }

    /**
     * Neither helper checks the response code, so a rejected call shows up as an exception or a
     * null list.
     */
    private List<String> cached(String json) {
        return redisSerialService.getSerial(request(json)).getSerialNoList();
    }

    private List<String> fromDatabase(String json) {
        return cfcEncodedSerialGetService.getEncodedSerial(request(json)).getSerialNoList();
    }

    /**
     * Returns the value of the last counter row the mapper lists for the prefix. With no row for
     * the prefix, get(-1) throws IndexOutOfBoundsException.
     */
    private Integer databaseCounter(String prefix) {
        CfcEncodedSerialGeneratePO param = new CfcEncodedSerialGeneratePO();
        param.setGeneratePrefix(prefix);
        List<CfcEncodedSerialGeneratePO> counters = cfcEncodedSerialGenerateMapper.getList(param);
        return counters.get(counters.size() - 1).getGenerateValue();
    }

    private List<CfcEncodedSerialPO> effectiveRows(String ruleCode) {
        CfcEncodedSerialPO param = new CfcEncodedSerialPO();
        param.setEncodedRuleCode(ruleCode);
        param.setEffFlag("1");
        return cfcEncodedSerialMapper.getList(param);
    }

    private void ruleChange(String content) {
        // Hands the message straight to the consumer rather than through a producer, so the change
        // is applied before the next line runs.
        assertThat(cfcSyncEncodedServiceConsumer.onMessage(new ProxyMessage("CFC_ENCODED_SERIAL_SYNC_TOPIC", "CFC_ENCODED_SERIAL_SYNC_TAG", content)))
            .isEqualTo(ProxyConsumerStatus.CONSUME_SUCCESS);
    }

    private void cacheSync(String content) {
        // The tag ends in CONTRACT, yet the content's own center still decides: an ORDER message
        // under this tag changes nothing.
        assertThat(cfcEncodedRedisSerialServiceConsumer.onMessage(new ProxyMessage("CFC_ENCODED_REDIS_SYNC_TOPIC", "CFC_ENCODED_REDIS_SYNC_TAGCONTRACT", content)))
            .isEqualTo(ProxyConsumerStatus.CONSUME_SUCCESS);
    }

    @Test
    void countsInTheCacheAndSyncsTheDatabase() {
        // The first cached call stores a value under PKESS_CONTRACT_HT_NO_ and counts under that
        // key plus _HT. Adding 10 takes the counter from 1 to 11, so the next two numbers are 12
        // and 13. The database counter is then 13, and the database path continues at 14.
        assertThat(cached("{center:'CONTRACT',encodedRuleCode:'HT_NO',orgType:'1'}")).containsExactly("HT000001");
        assertThat(cacheClient.get("PKESS_CONTRACT_HT_NO_")).isNotNull();
        cacheClient.incrBy("PKESS_CONTRACT_HT_NO__HT", 10);
        assertThat(cached("{center:'CONTRACT',encodedRuleCode:'HT_NO',orgType:'1',num:2}")).containsExactly("HT000012", "HT000013");
        assertThat(databaseCounter("HT")).isEqualTo(13);
        assertThat(fromDatabase("{center:'CONTRACT',encodedRuleCode:'HT_NO'}")).containsExactly("HT000014");
    }

    @Test
    void countsRulesOfEachPeriodTypeInTheCache() {
        String request = "{center:'CONTRACT',encodedRuleCode:'ZB_NO',orgType:'1'}";
        // On the cache path the placeholders stay unfilled, and the counter key holds the raw
        // prefix. After the bump of 10 the count goes from 1 to 12.
        assertThat(cached(request)).containsExactly("ZB${area}${line}-0001");
        cacheClient.incrBy("PKESS_CONTRACT_ZB_NO__ZB${area}${line}-", 10);
        assertThat(cached(request)).containsExactly("ZB${area}${line}-0012");
    }

    @Test
    void rejectsABlankOrgType() {
        // orgType is required on the cache path, although the database path accepts requests
        // without it.
        assertThatThrownBy(() -> cached("{center:'CONTRACT',encodedRuleCode:'HT_NO'}"))
            .isInstanceOf(CfcEncodedPluginBusinessException.class).extracting("msgCode").isEqualTo("8888");
    }

    @Test
    void appliesACacheSyncMessageOfThisCentreOnly() {
        // After the first request the database count is 1. Exactly one of the three sync messages
        // is applied: 1 + 5 gives 6, so the next number is HT000007.
        assertThat(fromDatabase("{center:'CONTRACT',encodedRuleCode:'HT_NO'}")).containsExactly("HT000001");
        Long serialId = effectiveRows("HT_NO").get(0).getId();
        cacheSync("{center:'CONTRACT',serialId:" + serialId + ",generatePrefix:'HT',serialNumberDifference:5}");
        cacheSync("{center:'ORDER',serialId:" + serialId + ",generatePrefix:'HT',serialNumberDifference:5}");
        cacheSync("{center:'CONTRACT',serialId:1,generatePrefix:'HT',serialNumberDifference:5}");
        assertThat(fromDatabase("{center:'CONTRACT',encodedRuleCode:'HT_NO'}")).containsExactly("HT000007");
    }

    @Test
    void makesTheChangedRuleTheEffectiveRowAndCarriesTheCountOn() {
        // A rule change for another centre leaves the row in force. For CONTRACT, rule 1's rows
        // are replaced by three new rows, none with the old id, and the count carries over to
        // HT000003.
        assertThat(fromDatabase("{center:'CONTRACT',encodedRuleCode:'HT_NO',num:2}")).containsExactly("HT000001", "HT000002");
        Long oldId = effectiveRows("HT_NO").get(0).getId();
        ruleChange("{center:'ORDER',id:1}");
        assertThat(effectiveRows("HT_NO").get(0).getId()).isEqualTo(oldId);
        ruleChange("{center:'CONTRACT',id:1}");
        List<Long> ids = effectiveRows("HT_NO").stream().map(CfcEncodedSerialPO::getId).collect(Collectors.toList());
        assertThat(ids).hasSize(3).doesNotContain(oldId);
        assertThat(fromDatabase("{center:'CONTRACT',encodedRuleCode:'HT_NO'}")).containsExactly("HT000003");
    }

    @Test
    void restartsOrDropsTheCountByRestartFlag() {
        assertThat(fromDatabase("{center:'CONTRACT',encodedRuleCode:'HT_NO',num:2}")).containsExactly("HT000001", "HT000002");
        // restartFlag '1' sets the HT counter to 1, so numbering resumes at HT000002. For the
        // relId '20' rule, restartFlag '3' replaces the row in force, and its count starts over at
        // HTB0001.
        ruleChange("{center:'CONTRACT',id:1,restartFlag:'1'}");
        assertThat(databaseCounter("HT")).isEqualTo(1);
        assertThat(fromDatabase("{center:'CONTRACT',encodedRuleCode:'HT_NO'}")).containsExactly("HT000002");
        assertThat(fromDatabase("{center:'CONTRACT',encodedRuleCode:'HT_NO',relId:'20',num:2}")).containsExactly("HTB0001", "HTB0002");
        Long current = effectiveRows("HT_NO").stream().filter(row -> "20".equals(row.getRelId())).findFirst().get().getId();
        ruleChange("{center:'CONTRACT',id:2,encodedRuleCode:'HT_NO',relId:'20',restartFlag:'3'}");
        assertThat(effectiveRows("HT_NO")).extracting(CfcEncodedSerialPO::getId).doesNotContain(current);
        assertThat(fromDatabase("{center:'CONTRACT',encodedRuleCode:'HT_NO',relId:'20'}")).containsExactly("HTB0001");
    }

    @Test
    void keepsAMonthlyRuleChangedByMessageInItsPeriod() {
        // After the change message for rule 6, the ZB_NO row in force is dated with the current
        // month as two digits, so March gives "03". The count carries on to 0002 rather than
        // restarting.
        String request = "{center:'CONTRACT',encodedRuleCode:'ZB_NO',replaceJson:{area:'AB',line:'7'}}";
        assertThat(fromDatabase(request)).containsExactly("ZBAB7-0001");
        ruleChange("{center:'CONTRACT',id:6}");
        assertThat(effectiveRows("ZB_NO")).extracting(CfcEncodedSerialPO::getEffDate)
            .containsExactly(String.format("%02d", LocalDate.now().getMonthValue()));
        assertThat(fromDatabase(request)).containsExactly("ZBAB7-0002");
    }

    @Test
    void sendsTheGuaranteeRenewalMessages() {
        // Each sender publishes the empty request as "{}" with tag "*" to its own topic only. The
        // MMC subscriber still holds one message after the UCC send.
        umcMmcGuaranteeRenewalSyncService.sendGuaranteeRenewalSyncMsg(new UmcGuaranteeRenewalSyncReqBo());
        assertThat(mmcSubscriber.received).extracting(ProxyMessage::getTag, ProxyMessage::getContent).containsExactly(tuple("*", "{}"));
        umcUccGuaranteeRenewalSyncService.sendGuaranteeRenewalSyncMsg(new UmcGuaranteeRenewalSyncReqBo());
        assertThat(uccSubscriber.received).extracting(ProxyMessage::getTag, ProxyMessage::getContent).containsExactly(tuple("*", "{}"));
        assertThat(mmcSubscriber.received).hasSize(1);
    }
}
