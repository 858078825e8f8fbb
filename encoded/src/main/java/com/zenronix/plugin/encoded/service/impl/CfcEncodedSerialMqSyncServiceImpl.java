/*
 * Applies an encoding-rule sync message to this center's serial records. syncMethod first
 * invalidates a rule when the restart flag is "3", then fetches the rule detail from the
 * configuration center and uses only its first rule. checkDuplicateCode decides whether a new
 * serial record is needed, reviving an existing matching record instead when one exists. When a
 * new record is needed, dealOldSerial invalidates the valid records it replaces and carries over
 * or restarts their generated values before the new record is inserted. composeEffDate supplies
 * the period key used both to match and to store records.
 */
package com.zenronix.plugin.encoded.service.impl;

import com.alibaba.fastjson.JSON;
import com.ohaotian.plugin.db.Sequence;
import com.zenronix.cfc.ability.api.CfcEncodedRuleSelectCodeAbilityService;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleBO;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleSelectCodeAbilityReqBo;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleSelectCodeAbilityRspBo;
import com.zenronix.plugin.encoded.constant.CfcEncodedPluginCommonConstant.EncodedSerialEffFlag;
import com.zenronix.plugin.encoded.constant.CfcEncodedPluginCommonConstant.EncodedSerialRestartFlag;
import com.zenronix.plugin.encoded.constant.CfcEncodedPluginRspConstant;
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @Description 编码服务同步MQ消息服务实现类
 */
@Service("cfcEncodedSerialMqSyncService")
public class CfcEncodedSerialMqSyncServiceImpl implements CfcEncodedSerialMqSyncService {

    private static final Logger log = LoggerFactory.getLogger(CfcEncodedSerialMqSyncServiceImpl.class);

    @Autowired
    private CfcEncodedRuleSelectCodeAbilityService cfcEncodedRuleSelectCodeAbilityService;

    /**
     * 编码服务持久层
     */
    @Autowired
    private CfcEncodedSerialMapper cfcEncodedSerialMapper;

    /**
     * 编码历史信息持久层
     */
    @Autowired
    private CfcEncodedSerialGenerateMapper cfcEncodedSerialGenerateMapper;

    @Override
    public CfcEncodedSerialMqSyncServiceRspBO syncMqEncodedSerial(CfcEncodedSerialMqSyncServiceReqBO reqBO) {

        //调用同步
        syncMethod(reqBO);
        return new CfcEncodedSerialMqSyncServiceRspBO();
    }

    /**
     * Any thrown business exception aborts the remaining steps, so a failed delete also prevents
     * the rule refresh that follows it.
     */
    private void syncMethod(CfcEncodedSerialMqSyncServiceReqBO reqBO) {
        //调用删除逻辑
        if (!StringUtils.isEmpty(reqBO.getRestartFlag()) && "3".equals(reqBO.getRestartFlag())) {
            //执行删除操作
            deleteEncodeRule(reqBO);
        }
        //1,获取编码规则规则详情
        CfcEncodedRuleSelectCodeAbilityReqBo cfcEncodedRuleSelectCodeAbilityReqBo = new CfcEncodedRuleSelectCodeAbilityReqBo();
        // Only the id from the message selects the rule; center, rule code and relId used for
        // matching come from the returned rule, not from the message.
        cfcEncodedRuleSelectCodeAbilityReqBo.setId(reqBO.getId());
        // 调用配置中心规则详情查询接口
        CfcEncodedRuleSelectCodeAbilityRspBo cfcEncodedRuleSelectCodeAbilityRspBo = cfcEncodedRuleSelectCodeAbilityService.selectEncodedRuleDetail(cfcEncodedRuleSelectCodeAbilityReqBo);
        // A non-success response is rethrown with the remote code and description, so nothing is
        // written locally.
        if (!CfcEncodedPluginRspConstant.RESP_CODE_SUCCESS.equals(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode())) {
            throw new CfcEncodedPluginBusinessException(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode(), cfcEncodedRuleSelectCodeAbilityRspBo.getRespDesc());
        }

        if (CollectionUtils.isEmpty(cfcEncodedRuleSelectCodeAbilityRspBo.getEncodedRuleList())) {
            throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "调用配置中心编码规则查询接口获取到的规则列表为空");
        }
        // Only the first rule in the list is synced; any others are ignored.
        CfcEncodedRuleBO cfcEncodedRuleBO = cfcEncodedRuleSelectCodeAbilityRspBo.getEncodedRuleList().get(0);

        log.info("--------- 编码入参：cfcEncodedRuleBO:" + cfcEncodedRuleBO.toString());

        //检查是否重复编码
        boolean isNeedReset = checkDuplicateCode(cfcEncodedRuleBO);

        // When checkDuplicateCode returns false it may already have revived or invalidated
        // records, and no new record is built here.
        if (isNeedReset) {
            log.info("--------- 此时是一个新的编码 ---------");

            //查询初始化编码表中是否已经存在编码，存在则做废
            CfcEncodedSerialPO esParam = new CfcEncodedSerialPO();
            esParam.setCenter(cfcEncodedRuleBO.getCenter());
            esParam.setEncodedRuleCode(cfcEncodedRuleBO.getEncodedRuleCode());
            esParam.setEffFlag(EncodedSerialEffFlag.VALID);
            // The relId filter is added only when non-empty, so a rule without relId matches valid
            // records of any relId; dealOldSerial then decides which of them it replaces.
            if (!StringUtils.isEmpty(cfcEncodedRuleBO.getRelId())) {
                esParam.setRelId(cfcEncodedRuleBO.getRelId());
            }
            List<CfcEncodedSerialPO> cfcEncodedSerialPOS = cfcEncodedSerialMapper.getList(esParam);

            //组装编码实体，进行插入操作
            CfcEncodedSerialPO insertPO = new CfcEncodedSerialPO();
            // The id is assigned before dealOldSerial runs, so carried-over history rows can point
            // to the new serial before the serial itself is inserted.
            BeanUtils.copyProperties(cfcEncodedRuleBO, insertPO);
            insertPO.setId(Sequence.getInstance().nextId());
            insertPO.setEncodedSerialPrefix(cfcEncodedRuleBO.getEncodedSerialPrefix());
            insertPO.setEncodedSerialDigit(cfcEncodedRuleBO.getEncodedSerialDigit());
            insertPO.setEffFlag(EncodedSerialEffFlag.VALID);
            insertPO.setEffType(cfcEncodedRuleBO.getEffType());
            // The key comes from the rule's effType at the current time, for example effType
            // "year" gives the current four-digit year.
            String effDate = composeEffDate(insertPO);
            insertPO.setEffDate(effDate);
            insertPO.setRelType(cfcEncodedRuleBO.getRelType());
            insertPO.setRelId(cfcEncodedRuleBO.getRelId());

            //更改旧编码
            Boolean isInsertNewSerial = true;
            // With no current valid record the new one is always inserted; otherwise it is
            // inserted only if dealOldSerial invalidated at least one old record, so a rule
            // without relId is not inserted when every current valid record carries a relId.
            if (!CollectionUtils.isEmpty(cfcEncodedSerialPOS)) {
                isInsertNewSerial = dealOldSerial(cfcEncodedSerialPOS, insertPO, reqBO.getRestartFlag());
            }
            if (isInsertNewSerial) {
                //执行插入操作
                cfcEncodedSerialMapper.insert(insertPO);
                cfcEncodedSerialPOS.add(insertPO);
            }
        }
    }

    /**
     * 检查重复编码
     *
     * @param cfcEncodedRuleBO 规则入参信息
     * @return true 为新规则、false 为旧规则
     */
    private boolean checkDuplicateCode(CfcEncodedRuleBO cfcEncodedRuleBO) {

        //有前缀时按新规则处理
        if (!StringUtils.isEmpty(cfcEncodedRuleBO.getEncodedSerialPrefix())) {
            // Any non-empty prefix skips matching, so such a rule is always treated as new.
            return true;
        }

        // Matches on center, rule code, digit, effType and today's period key; the prefix set here
        // is always empty, because non-empty prefixes returned above.
        CfcEncodedSerialPO checkEncodedParam = new CfcEncodedSerialPO();
        checkEncodedParam.setCenter(cfcEncodedRuleBO.getCenter());
        checkEncodedParam.setEncodedRuleCode(cfcEncodedRuleBO.getEncodedRuleCode());
        checkEncodedParam.setEncodedSerialPrefix(cfcEncodedRuleBO.getEncodedSerialPrefix());
        checkEncodedParam.setEncodedSerialDigit(cfcEncodedRuleBO.getEncodedSerialDigit());
        checkEncodedParam.setEffType(cfcEncodedRuleBO.getEffType());
        String effDate = composeEffDate(checkEncodedParam);
        checkEncodedParam.setEffDate(effDate);

        List<CfcEncodedSerialPO> checkEncodedSerialPOS = cfcEncodedSerialMapper.getList(checkEncodedParam);

        // No match means a new record is needed. A match whose first entry is not valid is revived
        // below; a valid first entry changes nothing and also returns false.
        if (CollectionUtils.isEmpty(checkEncodedSerialPOS)) {
            return true;
        } else if (!EncodedSerialEffFlag.VALID.equals(checkEncodedSerialPOS.get(0).getEffFlag())) {

            //查询有效的编码，若存在则将上一版本的信息作废
            CfcEncodedSerialPO esParam = new CfcEncodedSerialPO();
            esParam.setCenter(cfcEncodedRuleBO.getCenter());
            esParam.setEncodedRuleCode(cfcEncodedRuleBO.getEncodedRuleCode());
            esParam.setEffFlag(EncodedSerialEffFlag.VALID);
            List<CfcEncodedSerialPO> cfcEncodedSerialPOS = cfcEncodedSerialMapper.getList(esParam);
            if (!CollectionUtils.isEmpty(cfcEncodedSerialPOS)) {

                //对比relId，若相同更新为失效
                if (!StringUtils.isBlank(cfcEncodedRuleBO.getRelId())) {
                    for (CfcEncodedSerialPO cfcEncodedSerialPO : cfcEncodedSerialPOS) {
                        if (!StringUtils.isBlank(cfcEncodedSerialPO.getRelId()) && cfcEncodedSerialPO.getRelId().equals(cfcEncodedRuleBO.getRelId())) {

                            cfcEncodedSerialMapper.updateInvalid(cfcEncodedSerialPO.getId());
                        }
                    }
                } else {
                    for (CfcEncodedSerialPO cfcEncodedSerialPO : cfcEncodedSerialPOS) {
                        if (StringUtils.isBlank(cfcEncodedSerialPO.getRelId())) {

                            cfcEncodedSerialMapper.updateInvalid(cfcEncodedSerialPO.getId());
                        }
                    }
                }
            }

            // Only the first matched record is made effective again, and only after the competing
            // valid records were invalidated.
            cfcEncodedSerialMapper.updateEffective(checkEncodedSerialPOS.get(0).getId());
        }
        log.info("修改的编码Id：{}", checkEncodedSerialPOS.get(0).getId());
        // false tells syncMethod not to build a new record.
        return false;
    }

    /**
     * 将本中心对应的有效编码规则置为失效
     *
     * @param reqBO 同步消息入参
     */
    private void deleteEncodeRule(CfcEncodedSerialMqSyncServiceReqBO reqBO) {

        //查询初始编码表中是否已经存在编码
        CfcEncodedSerialPO serialPo = new CfcEncodedSerialPO();
        // Matching uses relId, center and rule code taken from the message itself, plus the valid
        // flag.
        serialPo.setRelId(reqBO.getRelId());
        serialPo.setCenter(reqBO.getCenter());
        serialPo.setEncodedRuleCode(reqBO.getEncodedRuleCode());
        serialPo.setEffFlag(EncodedSerialEffFlag.VALID);

        //查询编码表
        List<CfcEncodedSerialPO> serialList = cfcEncodedSerialMapper.getList(serialPo);

        //更改失效
        if (CollectionUtils.isEmpty(serialList)) {
            // No match throws, which aborts the whole sync before the rule detail is fetched.
            throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "根据入参没有在本中心查询到需要删除的编码规则：" + JSON.toJSONString(reqBO));
        }
        // Only the first matched record is invalidated, even if several are valid.
        cfcEncodedSerialMapper.updateInvalid(serialList.get(0).getId());
    }

    /**
     * 调整旧编码信息，
     * @param cfcEncodedSerialPOS 当前有效的旧编码列表
     * @param insertPO 待插入的新编码
     * @param restartFlag 是否重编标识：1：是
     * @return 是否需要插入新编码
     */
    private Boolean dealOldSerial(List<CfcEncodedSerialPO> cfcEncodedSerialPOS, CfcEncodedSerialPO insertPO, String restartFlag) {
        // Turns true only when at least one old record was actually invalidated.
        Boolean isInsertNewSerial = false;

        // Each old record is handled independently, so when several are replaced, history rows
        // from each attach to the same new serial.
        for (CfcEncodedSerialPO itemPO : cfcEncodedSerialPOS) {

            int updateOldFlag = 0;
            // An old record is replaced when both relIds are blank, or when its non-blank relId
            // equals the new one; a blank old relId never matches a non-blank new one.
            if (StringUtils.isBlank(itemPO.getRelId()) && StringUtils.isBlank(insertPO.getRelId())) {
                updateOldFlag = cfcEncodedSerialMapper.updateInvalid(itemPO.getId());
            }

            if (!StringUtils.isBlank(itemPO.getRelId()) && itemPO.getRelId().equals(insertPO.getRelId())) {
                updateOldFlag = cfcEncodedSerialMapper.updateInvalid(itemPO.getId());
            }

            // updateOldFlag stays 0 when neither condition held or the update touched no row, and
            // that record is then skipped.
            if (updateOldFlag > 0) {
                isInsertNewSerial = true;
                // Uses the old record's own effType; an unrecognized effType gives null and skips
                // the history transfer, but the new record is still inserted.
                String effDate = composeEffDate(itemPO);
                if (StringUtils.isEmpty(effDate)) {
                    continue;
                }
                CfcEncodedSerialGeneratePO esgParam = new CfcEncodedSerialGeneratePO();
                esgParam.setSerialId(itemPO.getId());
                // History rows hold generated values per serial id; when an old serial has none,
                // there is nothing to carry over.
                List<CfcEncodedSerialGeneratePO> esgList = cfcEncodedSerialGenerateMapper.getList(esgParam);

                if (CollectionUtils.isEmpty(esgList)) {
                    continue;
                }

                //查询值是否与上一条规则的值一致，若不一致则需要插入新的编码，一致则直接将之前的编码更改原id

                //重新插入编码历史信息
                Boolean isResetGenerateValue = true;
                // History carries over only when the restart flag is not VALID and prefix and
                // digit are unchanged. Example: old prefix A and digit 4, new prefix A and digit
                // 4, no restart: rows are copied; with new prefix B a fresh row starting at 1 is
                // written instead.
                if (!EncodedSerialRestartFlag.VALID.equals(restartFlag) && Objects.equals(itemPO.getEncodedSerialPrefix(), insertPO.getEncodedSerialPrefix()) && Objects.equals(itemPO.getEncodedSerialDigit(), insertPO.getEncodedSerialDigit())) {
                    isResetGenerateValue = false;
                }
                if (isResetGenerateValue) {

                    // A fresh history row for the new serial, under the new prefix, with its value
                    // restarted at 1.
                    CfcEncodedSerialGeneratePO newGeneratePo = new CfcEncodedSerialGeneratePO();
                    newGeneratePo.setId(Sequence.getInstance().nextId());
                    newGeneratePo.setSerialId(insertPO.getId());
                    newGeneratePo.setGeneratePrefix(insertPO.getEncodedSerialPrefix());
                    newGeneratePo.setGenerateValue(1);

                    cfcEncodedSerialGenerateMapper.insert(newGeneratePo);
                }else {
                    // The fetched rows get new ids and point to the new serial before insertion,
                    // so the old serial keeps its own rows and the new one continues from the
                    // copied values.
                    esgList.forEach(item->{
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
     * Maps effType to a period key: "none" stays "none", "date" gives yyyy-MM-dd, "year" gives
     * yyyy, "month" gives a two-digit month, and "day" gives a two-digit day of month. Any other
     * value, including null, gives null. The time comes from the system clock in the default zone.
     */
    private String composeEffDate(CfcEncodedSerialPO cfcEncodedSerialPO) {


        // The key is compared when matching records, so its granularity matters: effType "month"
        // in March gives "03", the same key in March of every year.
        if ("none".equals(cfcEncodedSerialPO.getEffType())) {
            return "none";
        }

        //格式化当前日期
        if ("date".equals(cfcEncodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            return df.format(LocalDateTime.now());
        }

        if ("year".equals(cfcEncodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy");
            return df.format(LocalDateTime.now());
        }

        if ("month".equals(cfcEncodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("MM");
            return df.format(LocalDateTime.now());
        }

        if ("day".equals(cfcEncodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("dd");
            return df.format(LocalDateTime.now());
        }

        return null;
    }
}
