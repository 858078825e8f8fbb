/*
 * Checks the database-backed serial service and the historical-row insert service as Spring wires
 * them, comparing issued numbers with fixed strings and reading the serial table back through the
 * mapper. Expected numbers assume counters start from nothing in each method, which the per-method
 * DirtiesContext provides. Requests are fastjson text with unquoted keys and single quotes, parsed
 * into the request BOs. serials and insert assert the success code 0000, so a failed call stops
 * the test inside the helper.
 */
package com.zenronix.plugin.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSON;
import com.ohaotian.plugin.base.exception.ZTBusinessException;
import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.plugin.encoded.dao.CfcEncodedSerialMapper;
import com.zenronix.plugin.encoded.dao.po.CfcEncodedSerialPO;
import com.zenronix.plugin.encoded.exception.CfcEncodedPluginBusinessException;
import com.zenronix.plugin.encoded.service.CfcEncodeInsertSerialService;
import com.zenronix.plugin.encoded.service.CfcEncodedSerialGetService;
import com.zenronix.plugin.encoded.service.bo.CfcEncodeInsertSerialServiceReqBO;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialGetServiceReqBO;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialGetServiceRspBO;

import java.time.Year;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

/**
 * Serial numbers from the database and the insert of historical rows, through the beans as the
 * host wires them, each test on a fresh database and cache.
 */
@SpringBootTest
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
class EncodedSerialDatabaseTest {

    @Autowired
    private CfcEncodedSerialGetService cfcEncodedSerialGetService;

    @Autowired
    private CfcEncodeInsertSerialService cfcEncodeInsertSerialService;

    @Autowired
    private CfcEncodedSerialMapper cfcEncodedSerialMapper;

    @Autowired
    private CacheClient cacheClient;

    /**
     * Calls expected to throw never reach the respCode assertion, so assertThatThrownBy sees the
     * service's own exception.
     */
    private List<String> serials(String json) {
        CfcEncodedSerialGetServiceRspBO rsp = cfcEncodedSerialGetService.getEncodedSerial(JSON.parseObject(json, CfcEncodedSerialGetServiceReqBO.class));
        assertThat(rsp.getRespCode()).isEqualTo("0000");
        return rsp.getSerialNoList();
    }

    /**
     * Tests pass effFlag "1" for rows in force and "0" for rows that a period change or rule
     * change has replaced.
     */
    private List<CfcEncodedSerialPO> rows(String ruleCode, String effFlag) {
        CfcEncodedSerialPO param = new CfcEncodedSerialPO();
        param.setEncodedRuleCode(ruleCode);
        param.setEffFlag(effFlag);
        return cfcEncodedSerialMapper.getList(param);
    }

    @Test
    void issuesConsecutiveNumbersThatLaterCallsContinue() {
        // The num:3 request starts at HT000002 because the first request consumed 1. Afterwards
        // three HT_NO rows are in force.
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'HT_NO'}")).containsExactly("HT000001");
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'HT_NO',num:3}")).containsExactly("HT000002", "HT000003", "HT000004");
        assertThat(rows("HT_NO", "1")).hasSize(3);
    }

    @Test
    void choosesTheRuleByRelId() {
        // relId '20' picks the HTB rule, with or without relType 'org'. With extendFlag '1' a dash
        // path also matches: '10-20-30' reaches HTC, and '10-20' reaches HTB, now at 0003. Without
        // extendFlag, or with relType 'dept', the plain HT rule is used, and its count runs 1, 2,
        // 3.
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'HT_NO',relId:'20'}")).containsExactly("HTB0001");
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'HT_NO',relId:'20',relType:'org'}")).containsExactly("HTB0002");
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'HT_NO',relId:'10-20-30',extendFlag:'1'}")).containsExactly("HTC0001");
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'HT_NO',relId:'10-20',extendFlag:'1'}")).containsExactly("HTB0003");
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'HT_NO',relId:'10-20'}")).containsExactly("HT000001");
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'HT_NO',relId:'20',relType:'dept'}")).containsExactly("HT000002");
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'HT_NO'}")).containsExactly("HT000003");
    }

    @Test
    void fillsPlaceholdersFromReplaceJsonOrReplaceValue() {
        // Placeholders are filled from replaceJson by name, or from replaceValue in order when
        // replaceValueFlag is false. Both of these forms start at 0001, while replaceValue without
        // that flag yields X0002.
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'ZB_NO',replaceJson:{area:'AB',line:'7'}}")).containsExactly("ZBAB7-0001");
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'ZB_NO',replaceValue:['X','Y'],replaceValueFlag:false}")).containsExactly("ZBXY-0001");
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'ZB_NO',replaceValue:['X','Y']}")).containsExactly("X0002");
    }

    @Test
    void resolvesPrefixTokensFromTheConfigCentreAndEnums() {
        // With an unknown buyer, contractType '9' and no other token fields, only the literal
        // parts remain (--5-). The three-digit count still moves on to 002.
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'HT_TOKEN',buyerCode:'B001',buyerNo:'N9',contractType:'2',"
            + "materialCatalog:'M1',contractClass:'S',orgTreePath:'1-100-200',memId:'m1'}")).containsExactly("ACMEN9-CGWZXS-7Z3-001");
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'HT_TOKEN',buyerCode:'B404',contractType:'9',orgTreePath:'1-2'}"))
            .containsExactly("--5-002");
        // orderType 2 adds ZYJD and orderType 9 adds nothing, but both draw on one five-digit
        // count.
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'DD_NO',orderType:2,supplierNo:100055}")).containsExactly("DDZYJD00001");
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'DD_NO',orderType:9,supplierNo:1}")).containsExactly("DD00002");
        // memId 'm2' makes the token rule throw with this message instead of issuing a number.
        assertThatThrownBy(() -> serials("{center:'CONTRACT',encodedRuleCode:'HT_TOKEN',memId:'m2'}"))
            .isInstanceOf(CfcEncodedPluginBusinessException.class).hasMessageContaining("请维护合同业务员编号后创建合同");
    }

    @Test
    void aCheckCallAnswersSuccessAndConsumesNoNumber() {
        CfcEncodedSerialGetServiceRspBO rsp = cfcEncodedSerialGetService.getEncodedSerial(
            JSON.parseObject("{center:'CONTRACT',encodedRuleCode:'HT_NO',isCheckCall:1}", CfcEncodedSerialGetServiceReqBO.class));
        assertThat(rsp.getRespCode()).isEqualTo("0000");
        assertThat(rsp.getSerialNoList()).isNull();
        // HT000001 here shows that the check call before it left the counter as it was.
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'HT_NO'}")).containsExactly("HT000001");
    }

    @Test
    void replacesARowOfAPastPeriod() {
        // Row 7 is in force but dated 1999 under a yearly period, so the next request replaces it.
        // Row 7 drops to effFlag 0, a new row carries the current year, and counting restarts at
        // 001.
        insert("{validList:[{id:7,center:'CONTRACT',encodedRuleCode:'HT_TOKEN',encodedSerialPrefix:'OLD',encodedSerialDigit:3,"
            + "effType:'year',effDate:'1999',effFlag:'1',relType:'org'}]}");
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'HT_TOKEN'}")).containsExactly("--5-001");
        assertThat(rows("HT_TOKEN", "0")).extracting(CfcEncodedSerialPO::getId).containsExactly(7L);
        assertThat(rows("HT_TOKEN", "1")).extracting(CfcEncodedSerialPO::getEffDate).containsExactly(Year.now().toString());
    }

    @Test
    void appliesPendingRuleChanges() {
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'HT_NO',num:2}")).containsExactly("HT000001", "HT000002");
        // Queues a change to rule 1 under the centre's cache key. A check call leaves the key in
        // place, and the next real call applies it and deletes it. restartFlag '1' carries the
        // count on (HT000003), while '0' restarts it. Each applied change moves one row to effFlag
        // 0.
        cacheClient.set("change_encoded_CONTRACT", "[{id:1,restartFlag:'1'}]");
        cfcEncodedSerialGetService.getEncodedSerial(JSON.parseObject("{center:'CONTRACT',encodedRuleCode:'HT_NO',isCheckCall:1}", CfcEncodedSerialGetServiceReqBO.class));
        assertThat(cacheClient.get("change_encoded_CONTRACT")).isNotNull();
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'HT_NO'}")).containsExactly("HT000003");
        assertThat(cacheClient.get("change_encoded_CONTRACT")).isNull();
        cacheClient.set("change_encoded_CONTRACT", "[{id:1,restartFlag:'0'}]");
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'HT_NO'}")).containsExactly("HT000001");
        assertThat(rows("HT_NO", "1")).hasSize(3);
        assertThat(rows("HT_NO", "0")).hasSize(2);
    }

    @Test
    void narrowsToTheOrgOnlyForItsExtRule() {
        serials("{center:'CONTRACT',encodedRuleCode:'HT_NO'}");
        // Row 21 is scoped by relType 'org' and relId 20 with prefix EXL, and row 22 by orgId 20
        // with prefix EXO. A request with both set gets EXL.
        insert("{validList:[{id:21,center:'CONTRACT',encodedRuleCode:'EXT_NO',encodedSerialPrefix:'EXL',encodedSerialDigit:3,effType:'none',"
            + "effDate:'none',effFlag:'1',relType:'org',relId:'20'},{id:22,center:'CONTRACT',encodedRuleCode:'EXT_NO',encodedSerialPrefix:'EXO',"
            + "encodedSerialDigit:3,effType:'none',effDate:'none',effFlag:'1',orgId:20}]}");
        cacheClient.set("change_encoded_CONTRACT", "[{id:1,restartFlag:'0'}]");
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'EXT_NO',orgId:20,relId:'20'}")).containsExactly("EXL001");
        assertThat(serials("{center:'CONTRACT',encodedRuleCode:'EXT_NO',orgId:20,relId:'20'}")).containsExactly("EXL002");
        // Only EXT_NO was requested after the change was queued, yet one HT_NO row is replaced. So
        // a change queued for the centre is applied by a call for any of its rules.
        assertThat(rows("HT_NO", "0")).hasSize(1);
    }

    @Test
    void rejectsABlankCentreOrRuleCode() {
        // A centre of one space counts as blank. Both rejections carry msgCode 8888.
        assertThatThrownBy(() -> serials("{center:' ',encodedRuleCode:'HT_NO'}"))
            .isInstanceOf(CfcEncodedPluginBusinessException.class).hasMessageContaining("编码规则所属中心为空")
            .extracting("msgCode").isEqualTo("8888");
        assertThatThrownBy(() -> serials("{center:'CONTRACT'}"))
            .isInstanceOf(CfcEncodedPluginBusinessException.class).hasMessageContaining("编码规则编码为空")
            .extracting("msgCode").isEqualTo("8888");
    }

    /**
     * The insert service reports success through getCode, unlike the serial service's respCode.
     */
    private void insert(String json) {
        assertThat(cfcEncodeInsertSerialService.insertSerial(JSON.parseObject(json, CfcEncodeInsertSerialServiceReqBO.class)).getCode())
            .isEqualTo("0000");
    }

    @Test
    void insertsHistoricalRowsOnce() {
        // Inserting the same rows twice leaves exactly ids 11 and 12, so rows already present are
        // not added again. An empty validList throws ZTBusinessException, not the plugin's own
        // exception.
        String rows = "{validList:[{id:11,center:'CONTRACT',encodedRuleCode:'OLD_NO',encodedSerialPrefix:'OL',encodedSerialDigit:2,effType:'none',"
            + "effDate:'none',effFlag:'1'},{id:12,center:'CONTRACT',encodedRuleCode:'OLD_NO',encodedSerialPrefix:'OM',encodedSerialDigit:2,"
            + "effType:'none',effDate:'none',effFlag:'1',relId:'5'}]}";
        insert(rows);
        insert(rows);
        assertThat(rows("OLD_NO", "1")).extracting(CfcEncodedSerialPO::getId).containsExactly(11L, 12L);
        CfcEncodeInsertSerialServiceReqBO empty = new CfcEncodeInsertSerialServiceReqBO();
        empty.setValidList(Collections.emptyList());
        assertThatThrownBy(() -> cfcEncodeInsertSerialService.insertSerial(empty)).isInstanceOf(ZTBusinessException.class);
    }
}
