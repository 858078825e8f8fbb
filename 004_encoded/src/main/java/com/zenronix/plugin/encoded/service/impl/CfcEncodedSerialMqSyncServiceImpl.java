/*
 * Handles a message that a coding rule changed: it reloads the rule from the configuration ability
 * service, brings the serial table in line with it, and then deletes the rule's cached keys.
 * syncMethod drives the flow. checkDuplicateCode decides whether an existing serial with the same
 * prefix, digit count and period can be reused. If none can, a new serial row is built, and
 * dealOldSerial invalidates the older rows of the same dimension and carries over or resets their
 * generate rows. composeEffDate turns the effective mode into the current period string, which is
 * used both for matching and for new rows; restart flag "3" first invalidates one active serial,
 * and "1" forces generation counters back to 1.
 */
package com.zenronix.plugin.encoded.service.impl;

import com.alibaba.fastjson.JSON;
import com.ohaotian.plugin.cache.CacheClient;
import com.ohaotian.plugin.db.Sequence;
import com.zenronix.cfc.ability.api.CfcEncodedRuleSelectCodeAbilityService;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleBO;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleSelectCodeAbilityReqBo;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleSelectCodeAbilityRspBo;
import com.zenronix.plugin.encoded.dao.CfcEncodedSerialGenerateMapper;
import com.zenronix.plugin.encoded.dao.CfcEncodedSerialMapper;
import com.zenronix.plugin.encoded.dao.po.CfcEncodedSerialGeneratePO;
import com.zenronix.plugin.encoded.dao.po.CfcEncodedSerialPO;
import com.zenronix.plugin.encoded.exception.CfcEncodedPluginBusinessException;
import com.zenronix.plugin.encoded.service.CfcEncodedSerialMqSyncService;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialMqSyncServiceReqBO;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialMqSyncServiceRspBO;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("cfcEncodedSerialMqSyncService")
public class CfcEncodedSerialMqSyncServiceImpl implements CfcEncodedSerialMqSyncService {
    private static final Logger log = LoggerFactory.getLogger(CfcEncodedSerialMqSyncServiceImpl.class);
    /**
     * Leading segment of the cache keys this class clears; the patterns below join it with center,
     * rule code and optionally tenant using underscores.
     */
    public static final String PREFIX = "PKESS";
    public static final String CONNECTOR_UNDERLINE = "_";
    @Autowired
    private CfcEncodedRuleSelectCodeAbilityService cfcEncodedRuleSelectCodeAbilityService;
    @Autowired
    private CfcEncodedSerialMapper cfcEncodedSerialMapper;
    @Autowired
    private CfcEncodedSerialGenerateMapper cfcEncodedSerialGenerateMapper;
    @Autowired
    private CacheClient cacheClient;

    /**
     * Tenant whose changes clear the cache of every tenant; read from HR.sysTenantId, with a fixed
     * default when the property is absent.
     */
    @Value("${HR.sysTenantId:305775845729763327}")
    private Long sysTenantIdHR ;

    /**
     * Entry point for the sync message; the response is always empty, so a failed rule lookup or
     * delete reaches the caller only as the thrown exception.
     */
    @Override
    public CfcEncodedSerialMqSyncServiceRspBO syncMqEncodedSerial(CfcEncodedSerialMqSyncServiceReqBO reqBO) {
        syncMethod(reqBO);
        return new CfcEncodedSerialMqSyncServiceRspBO();
    }

    /**
     * Runs delete, rule lookup, serial reconciliation and cache clearing in that order; the cache
     * is cleared even when an existing serial was reused instead of a new one inserted.
     */
    private void syncMethod(CfcEncodedSerialMqSyncServiceReqBO reqBO){
        /** 删除编码规则 **/
        if(!StringUtils.isEmpty(reqBO.getRestartFlag())&&"3".equals(reqBO.getRestartFlag())){
            // Flag "3" invalidates the first active serial matching the request's relId, center
            // and rule code, and throws if there is none; the rest of the sync still runs
            // afterwards.
            deleteEncodeRule(reqBO);
        }
        CfcEncodedRuleSelectCodeAbilityReqBo cfcEncodedRuleSelectCodeAbilityReqBo = new CfcEncodedRuleSelectCodeAbilityReqBo();
        // Only the id from the request is sent; the center, rule code and prefix used below all
        // come from the returned rule.
        cfcEncodedRuleSelectCodeAbilityReqBo.setId(reqBO.getId());
        CfcEncodedRuleSelectCodeAbilityRspBo cfcEncodedRuleSelectCodeAbilityRspBo =  cfcEncodedRuleSelectCodeAbilityService.selectEncodedRuleDetail(cfcEncodedRuleSelectCodeAbilityReqBo);
        // Any response code other than "0000" is rethrown with the service's own code and
        // description.
        if (!"0000".equals(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode())) {
            throw new CfcEncodedPluginBusinessException(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode(), cfcEncodedRuleSelectCodeAbilityRspBo.getRespDesc());
        }
        if (CollectionUtils.isEmpty(cfcEncodedRuleSelectCodeAbilityRspBo.getEncodedRuleList())){
            throw new CfcEncodedPluginBusinessException("8888","调用配置中心编码规则查询接口获取到的规则列表为空");
        }
        // Only the first rule in the list is used; further entries are ignored.
        CfcEncodedRuleBO cfcEncodedRuleBO = cfcEncodedRuleSelectCodeAbilityRspBo.getEncodedRuleList().get(0);
        log.info("--------- 编码入参：cfcEncodedRuleBO:"+cfcEncodedRuleBO.toString());
        // 判断是否需要重新生成编码
        boolean isNeedReset = checkDuplicateCode(cfcEncodedRuleBO);
        // True means no reusable serial was found, so a new serial row is built; false means
        // checkDuplicateCode already reactivated or kept an existing one.
        if (isNeedReset) {
            log.info("--------- 此时是一个新的编码 ---------");
            CfcEncodedSerialPO esParam = new CfcEncodedSerialPO();
            esParam.setCenter(cfcEncodedRuleBO.getCenter());
            esParam.setEncodedRuleCode(cfcEncodedRuleBO.getEncodedRuleCode());
            esParam.setEffFlag("1");
            // Without a relId the lookup spans every dimension of the rule, which dealOldSerial
            // then narrows to center-level rows.
            if (!StringUtils.isEmpty(cfcEncodedRuleBO.getRelId())) {
                esParam.setRelId(cfcEncodedRuleBO.getRelId());
            }
            esParam.setSysTenantId(reqBO.getSysTenantId());

            List<CfcEncodedSerialPO> cfcEncodedSerialPOS = cfcEncodedSerialMapper.getList(esParam);
            CfcEncodedSerialPO insertPO = new CfcEncodedSerialPO();
            // Copies matching properties from the rule, so the id, prefix and other fields set
            // after this overwrite whatever was copied.
            BeanUtils.copyProperties( cfcEncodedRuleBO,insertPO);
            // The id must be assigned before dealOldSerial, because copied or reset generate rows
            // point at it through serialId.
            insertPO.setId(Sequence.getInstance().nextId());
            // 规则前缀
            insertPO.setEncodedSerialPrefix(cfcEncodedRuleBO.getEncodedSerialPrefix());
            // 规则长度
            insertPO.setEncodedSerialDigit(cfcEncodedRuleBO.getEncodedSerialDigit());
            // 有效标志
            insertPO.setEffFlag("1");
            // 有效模式
            insertPO.setEffType(cfcEncodedRuleBO.getEffType());
            // The current period for the rule's effective mode; for example, mode "year" stores
            // the four-digit current year.
            insertPO.setEffDate(composeEffDate(insertPO));
            // 维度信息
            insertPO.setRelType(cfcEncodedRuleBO.getRelType());
            insertPO.setRelId(cfcEncodedRuleBO.getRelId());
            // Tenant comes from the request here, while checkDuplicateCode matched on the tenant
            // carried by the rule.
            insertPO.setSysTenantId(reqBO.getSysTenantId());
            // 处理已存在编码(修改编码流水表)
            Boolean isInsertNewSerial=true;
            // With no active serial there is nothing to replace, and the new row is inserted
            // directly.
            if (!CollectionUtils.isEmpty(cfcEncodedSerialPOS)) {
                // Returns false when none of the active rows shares the new row's dimension, and
                // then no new serial is inserted.
                isInsertNewSerial = dealOldSerial(cfcEncodedSerialPOS, insertPO,reqBO.getRestartFlag());
            }
            // 插入编码流水表
            if(isInsertNewSerial){
                cfcEncodedSerialMapper.insert(insertPO);
                cfcEncodedSerialPOS.add(insertPO);
            }
        }
        //清理该编码在redis中的缓存
        Set<String> keys = null;
        //HR租户ID情况,清空所有租户ID下的.非HR租户ID情况,清空本租户下的
        if(reqBO.getSysTenantId()!=null&&!sysTenantIdHR.equals(reqBO.getSysTenantId())){
            // For a non-HR tenant only that tenant's keys are matched; for example, center C1,
            // rule R1 and tenant 7 give the pattern PKESS_C1_R1_7_*.
            keys = cacheClient.getkeys(PREFIX+CONNECTOR_UNDERLINE+cfcEncodedRuleBO.getCenter()+CONNECTOR_UNDERLINE+cfcEncodedRuleBO.getEncodedRuleCode()+CONNECTOR_UNDERLINE+reqBO.getSysTenantId()+CONNECTOR_UNDERLINE+"*");
            log.info("将要删的redis键："+PREFIX+CONNECTOR_UNDERLINE+cfcEncodedRuleBO.getCenter()+CONNECTOR_UNDERLINE+cfcEncodedRuleBO.getEncodedRuleCode()+CONNECTOR_UNDERLINE+reqBO.getSysTenantId()+CONNECTOR_UNDERLINE+"*");
        }else{
            // A null tenant or the HR tenant uses PKESS_center_ruleCode_*, which also matches the
            // keys of every tenant.
            keys = cacheClient.getkeys(PREFIX+CONNECTOR_UNDERLINE+cfcEncodedRuleBO.getCenter()+CONNECTOR_UNDERLINE+cfcEncodedRuleBO.getEncodedRuleCode()+CONNECTOR_UNDERLINE+ "*");
            log.info("将要删的redis键："+PREFIX+CONNECTOR_UNDERLINE+cfcEncodedRuleBO.getCenter()+CONNECTOR_UNDERLINE+cfcEncodedRuleBO.getEncodedRuleCode()+CONNECTOR_UNDERLINE+ "*");
        }
        if (!CollectionUtils.isEmpty(keys)) {
            for (String key : keys) {
                log.info("删redis键："+key);
                cacheClient.delete(key);
            }
        }
    }



    /**
     * Returns false when a serial with the same center, rule code, prefix, digit count, effective
     * mode, current period and tenant already exists, making it the active one if needed; returns
     * true when a new serial must be created. The lookup sets no effFlag, and the first match may
     * be inactive, which is handled below.
     */
    private boolean checkDuplicateCode(CfcEncodedRuleBO cfcEncodedRuleBO) {

        // A blank prefix skips the duplicate check entirely and always asks for a new serial.
        if (StringUtils.isEmpty(cfcEncodedRuleBO.getEncodedSerialPrefix())) {
            log.debug("--------- 此时前缀为空，返回false,前缀： {}", cfcEncodedRuleBO.getEncodedSerialPrefix());
            return true;
        }
        log.info("--------- 开始检查是否有相同编码");
        CfcEncodedSerialPO checkEncodedParam = new CfcEncodedSerialPO();
        checkEncodedParam.setCenter(cfcEncodedRuleBO.getCenter());
        checkEncodedParam.setEncodedRuleCode(cfcEncodedRuleBO.getEncodedRuleCode());
        checkEncodedParam.setEncodedSerialPrefix(cfcEncodedRuleBO.getEncodedSerialPrefix());
        checkEncodedParam.setEncodedSerialDigit(cfcEncodedRuleBO.getEncodedSerialDigit());
        // 有效模式
        checkEncodedParam.setEffType(cfcEncodedRuleBO.getEffType());
        // Matching on the current period means that a "date" rule whose serial was stored on an
        // earlier day finds no match and gets a new serial.
        checkEncodedParam.setEffDate(composeEffDate(checkEncodedParam));
        // Tenant is taken from the rule here, not from the request.
        checkEncodedParam.setSysTenantId(cfcEncodedRuleBO.getSysTenantId());
        List<CfcEncodedSerialPO> checkEncodedSerialPOS = cfcEncodedSerialMapper.getList(checkEncodedParam);
        // 判断是否有相同编码（查询编码流水表）
        if (CollectionUtils.isEmpty(checkEncodedSerialPOS)) {
            return true;
        }
        // An inactive match is revived, but first the active rows of the same dimension are
        // invalidated so the revived row takes their place.
        if (!"1".equals(checkEncodedSerialPOS.get(0).getEffFlag())) {
            // 先查询该中心是否存在中心级或某个维度的编码：若存在则失效，否则不失效
            CfcEncodedSerialPO esParam = new CfcEncodedSerialPO();
            esParam.setCenter(cfcEncodedRuleBO.getCenter());
            esParam.setEncodedRuleCode(cfcEncodedRuleBO.getEncodedRuleCode());
            esParam.setEffFlag("1");
            esParam.setSysTenantId(cfcEncodedRuleBO.getSysTenantId());

            List<CfcEncodedSerialPO> cfcEncodedSerialPOS = cfcEncodedSerialMapper.getList(esParam);
            if (!CollectionUtils.isEmpty(cfcEncodedSerialPOS)) {
                // A rule with a relId retires only active rows with that same relId; a
                // center-level rule retires only rows without one.
                if (!StringUtils.isBlank(cfcEncodedRuleBO.getRelId())) {
                    // 维度级
                    for (CfcEncodedSerialPO cfcEncodedSerialPO : cfcEncodedSerialPOS) {
                        if (!StringUtils.isBlank(cfcEncodedSerialPO.getRelId()) && cfcEncodedSerialPO.getRelId().equals(cfcEncodedRuleBO.getRelId())) {
                            cfcEncodedSerialMapper.updateInvalid(cfcEncodedSerialPO.getId());
                        }
                    }
                } else {
                    // 中心级
                    for (CfcEncodedSerialPO cfcEncodedSerialPO : cfcEncodedSerialPOS) {
                        if (StringUtils.isBlank(cfcEncodedSerialPO.getRelId())) {
                            cfcEncodedSerialMapper.updateInvalid(cfcEncodedSerialPO.getId());
                        }
                    }
                }
            }

            // The first match is the one reused; it is reactivated only after the other rows are
            // invalidated.
            cfcEncodedSerialMapper.updateEffective(checkEncodedSerialPOS.get(0).getId());
        }
        log.info("修改的编码Id：{}", checkEncodedSerialPOS.get(0).getId());
        // Also reached when the first match is already active, in which case nothing is written.
        return false;
    }

    /**
     * 删除编码规则
     *
     * @param reqBO
     */
    private void deleteEncodeRule(CfcEncodedSerialMqSyncServiceReqBO reqBO) {
        // Matches relId, center, rule code, the active flag and tenant, all taken from the request
        // rather than from the rule.
        CfcEncodedSerialPO serialPo = new CfcEncodedSerialPO();
        serialPo.setRelId(reqBO.getRelId());
        serialPo.setCenter(reqBO.getCenter());
        serialPo.setEncodedRuleCode(reqBO.getEncodedRuleCode());
        serialPo.setEffFlag("1");
        serialPo.setSysTenantId(reqBO.getSysTenantId());
        //根据入参查询数据，然后删除
        List<CfcEncodedSerialPO> serialList = cfcEncodedSerialMapper.getList(serialPo);
        if (CollectionUtils.isEmpty(serialList)) {
            throw new CfcEncodedPluginBusinessException("8888", "根据入参没有在本中心查询到需要删除的编码规则：" + JSON.toJSONString(reqBO));
        }
        //只失效查询到的第一条
        cfcEncodedSerialMapper.updateInvalid(serialList.get(0).getId());
    }

    /**
     * Invalidates each old active row of the same dimension as insertPO and moves that row's
     * generate rows to the new serial, either copied as they are or replaced by one starting at 1.
     * Returns true only if at least one update reported a changed row, which tells the caller to
     * insert insertPO.
     */
    private Boolean dealOldSerial(List<CfcEncodedSerialPO> cfcEncodedSerialPOS, CfcEncodedSerialPO insertPO,String restartFlag) {
        // 失效与新编码同维度的旧编码，并为新编码迁移或重置生成值
        Boolean isInsertNewSerial =false;
        for (CfcEncodedSerialPO itemPO : cfcEncodedSerialPOS) {
            int updateOldFlag = 0;
            // Two center-level rows, with both relIds blank, count as the same dimension;
            // otherwise the relIds must be non-blank and equal.
            if (StringUtils.isBlank(itemPO.getRelId())&&StringUtils.isBlank(insertPO.getRelId())) {
                updateOldFlag = cfcEncodedSerialMapper.updateInvalid(itemPO.getId());
            }
            if (!StringUtils.isBlank(itemPO.getRelId())&&itemPO.getRelId().equals(insertPO.getRelId())) {
                updateOldFlag = cfcEncodedSerialMapper.updateInvalid(itemPO.getId());
            }
            // updateInvalid returns the changed-row count; zero means the row was not retired, and
            // its counters are left alone.
            if (updateOldFlag > 0) {
                isInsertNewSerial=true;
                // 若修改成功, 判断有无初始值,若无则不用重新生成
                String effDate = composeEffDate(itemPO);
                // effDate is empty only for an effective mode that composeEffDate does not know,
                // and then no generate rows are handled.
                if (!StringUtils.isEmpty(effDate)) {
                    CfcEncodedSerialGeneratePO esgParam = new CfcEncodedSerialGeneratePO();
                    esgParam.setSerialId(itemPO.getId());
                    esgParam.setSysTenantId(itemPO.getSysTenantId());
                    List<CfcEncodedSerialGeneratePO> esgList = cfcEncodedSerialGenerateMapper.getList(esgParam);
                    // An old serial without generate rows leaves the new serial with none to carry
                    // over.
                    if (CollectionUtils.isEmpty(esgList)) {
                        continue;
                    }
                    Boolean isResetGenerateValue =true;
                    // Restart flag "1" always resets. Otherwise counters carry over only when
                    // prefix and digit count are unchanged: prefix AB with 6 digits on both rows
                    // keeps the old values, while changing 6 to 8 digits resets them.
                    if(!"1".equals(restartFlag)){
                        if(Objects.equals(itemPO.getEncodedSerialPrefix(), insertPO.getEncodedSerialPrefix())&&Objects.equals(itemPO.getEncodedSerialDigit(), insertPO.getEncodedSerialDigit())){
                            isResetGenerateValue =false;
                        }
                    }
                    if(isResetGenerateValue){
                        // The reset writes a single generate row with value 1 under the new
                        // prefix, in place of all the old rows of this serial.
                        CfcEncodedSerialGeneratePO newGeneratePo =new CfcEncodedSerialGeneratePO();
                        newGeneratePo.setId(Sequence.getInstance().nextId());
                        newGeneratePo.setSerialId(insertPO.getId());
                        newGeneratePo.setGeneratePrefix(insertPO.getEncodedSerialPrefix());
                        newGeneratePo.setGenerateValue(1);
                        newGeneratePo.setSysTenantId(insertPO.getSysTenantId());
                        cfcEncodedSerialGenerateMapper.insert(newGeneratePo);
                        continue;
                    }
                    // 重新插入编码生成表
                    esgList.forEach(item -> {
                        // Old rows keep their values but get fresh ids and point at the new
                        // serial; the originals stay with the invalidated serial.
                        item.setId(Sequence.getInstance().nextId());
                        item.setSerialId(insertPO.getId());
                    });
                    cfcEncodedSerialGenerateMapper.insertBatch(esgList);
                }
            }
        }
        return isInsertNewSerial;
    }

    /**
     * Maps the effective mode to the current period as text: "none" stays "none", "date" gives
     * yyyy-MM-dd, "year" the four-digit year, "mouth" the two-digit month and "day" the two-digit
     * day of month. Any other mode, null included, gives null.
     */
    private String composeEffDate(CfcEncodedSerialPO cfcEncodedSerialPO) {
        if ("none".equals(cfcEncodedSerialPO.getEffType())) {
            return "none";
        }
        if ("date".equals(cfcEncodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            return df.format(LocalDateTime.now());
        }
        if ("year".equals(cfcEncodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy");
            return df.format(LocalDateTime.now());
        }
        // The mode value matched here is spelled "mouth"; any other spelling falls through to
        // null.
        if ("mouth".equals(cfcEncodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("MM");
            return df.format(LocalDateTime.now());
        }
        // Keeps only the day of month, such as "05", with no month or year in it.
        if ("day".equals(cfcEncodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("dd");
            return df.format(LocalDateTime.now());
        }
        return null;
    }
}
