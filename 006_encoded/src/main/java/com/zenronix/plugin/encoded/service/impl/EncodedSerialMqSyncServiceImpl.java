/*
 * Rebuilds the active serial record for one encoding rule from the rule's current definition.
 * syncMqEncodedSerial passes the request's rule id to syncMethod, which loads the rule detail from
 * the remote config service and reads the active serial rows stored for the same center and rule
 * code. Each old row whose relation id matches the new rule's (both blank, or equal) is marked
 * invalid, and its current generated value is carried into a new generate row for the new serial
 * or restarted at 1. The new serial row is inserted only when at least one old row was
 * invalidated; composeEffDate supplies the period strings behind the restart decision.
 */
package com.zenronix.plugin.encoded.service.impl;

import com.alibaba.boot.hsf.annotation.HSFConsumer;
import com.ohaotian.plugin.db.Sequence;
import com.zenronix.cfc.ability.api.CfcEncodedRuleSelectCodeAbilityService;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleBO;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleSelectCodeAbilityReqBo;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleSelectCodeAbilityRspBo;
import com.zenronix.plugin.encoded.dao.EncodedSerialGenerateMapper;
import com.zenronix.plugin.encoded.dao.EncodedSerialMapper;
import com.zenronix.plugin.encoded.exception.EncodedPluginBusinessException;
import com.zenronix.plugin.encoded.po.EncodedSerialGeneratePO;
import com.zenronix.plugin.encoded.po.EncodedSerialPO;
import com.zenronix.plugin.encoded.service.EncodedSerialMqSyncService;
import com.zenronix.plugin.encoded.service.bo.EncodedSerialMqSyncServiceReqBO;
import com.zenronix.plugin.encoded.service.bo.EncodedSerialMqSyncServiceRspBO;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 编码流水同步服务
 */
@Service("encodedSerialMqSyncService")
public class EncodedSerialMqSyncServiceImpl implements EncodedSerialMqSyncService {

    @HSFConsumer(serviceVersion = "2.1.0", serviceGroup = "UMC_GROUP_DEV")
    private CfcEncodedRuleSelectCodeAbilityService cfcEncodedRuleSelectCodeAbilityService;

    @Autowired
    private EncodedSerialMapper encodedSerialMapper;

    @Autowired
    private EncodedSerialGenerateMapper encodedSerialGenerateMapper;

    @Override
    public EncodedSerialMqSyncServiceRspBO syncMqEncodedSerial(EncodedSerialMqSyncServiceReqBO reqBO) {
        syncMethod(reqBO);
        return new EncodedSerialMqSyncServiceRspBO();
    }

    /**
     * 同步处理
     * @param reqBO 参数
     */
    private void syncMethod(EncodedSerialMqSyncServiceReqBO reqBO) {
        Map<String, List<EncodedSerialPO>> map = new HashMap<>();
        CfcEncodedRuleSelectCodeAbilityReqBo cfcEncodedRuleSelectCodeAbilityReqBo = new CfcEncodedRuleSelectCodeAbilityReqBo();
        cfcEncodedRuleSelectCodeAbilityReqBo.setId(reqBO.getId());
        CfcEncodedRuleSelectCodeAbilityRspBo cfcEncodedRuleSelectCodeAbilityRspBo = cfcEncodedRuleSelectCodeAbilityService.selectEncodedRuleDetail(cfcEncodedRuleSelectCodeAbilityReqBo);
        // Any response code other than "0000" aborts with the remote code and description, before
        // anything is written.
        if(!"0000".equals(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode())){
            throw new EncodedPluginBusinessException(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode(),cfcEncodedRuleSelectCodeAbilityRspBo.getRespDesc());
        }
        CfcEncodedRuleBO cfcEncodedRuleBO =null;
        // Only the first rule in the returned list is used; a null or empty list leaves the rule
        // null and ends in the exception below.
        if(!CollectionUtils.isEmpty(cfcEncodedRuleSelectCodeAbilityRspBo.getEncodedRuleList())){
             cfcEncodedRuleBO = cfcEncodedRuleSelectCodeAbilityRspBo.getEncodedRuleList().get(0);
        }
        if(cfcEncodedRuleBO == null){
            throw new EncodedPluginBusinessException("8888", "调用配置中心编码规则查询接口获取到的规则列表为空");
        }
        //流水map缓存，预防重复新增流水表
        List<EncodedSerialPO> encodedSerialPOS = map.get(cfcEncodedRuleBO.getEncodedRuleCode());
        if(CollectionUtils.isEmpty(encodedSerialPOS)){
            //根据编码中心和编码规则编码查询流水
            EncodedSerialPO esParam = new EncodedSerialPO();
            esParam.setCenter(cfcEncodedRuleBO.getCenter());
            esParam.setEncodedRuleCode(cfcEncodedRuleBO.getEncodedRuleCode());
            esParam.setEffFlag("1");
            // The effFlag "1" filter limits the candidates to serial rows that are currently
            // active for this center and rule code.
            encodedSerialPOS = encodedSerialMapper.getList(esParam);
        }
        //有流水数据
        if(!CollectionUtils.isEmpty(encodedSerialPOS)){
            EncodedSerialPO insertPO = new EncodedSerialPO();
            // The explicit setters that follow fix the serial-specific fields whatever the
            // property copy matched.
            BeanUtils.copyProperties(cfcEncodedRuleBO, insertPO);
            // The id is assigned before the loop because each generate row created below points at
            // it through serialId.
            insertPO.setId(Sequence.getInstance().nextId());
            insertPO.setEncodedSerialPrefix(cfcEncodedRuleBO.getEncodedSerialPrefix());
            insertPO.setEncodedSerialDigit(cfcEncodedRuleBO.getEncodedSerialDigit());
            insertPO.setEffFlag("1");
            insertPO.setEffType(cfcEncodedRuleBO.getEffType());
            // Depends on the effType set on the line above, so those two lines keep this order.
            insertPO.setEffDate(composeEffDate(insertPO));
            insertPO.setRelType(cfcEncodedRuleBO.getRelType());
            insertPO.setRelId(cfcEncodedRuleBO.getRelId());
            Boolean isInsertNewSerial = false;
            if(!CollectionUtils.isEmpty(encodedSerialPOS)) {
                for (EncodedSerialPO itemPO : encodedSerialPOS) {
                    //查看之前的流水表的rel_id字段,查看是否有关联关系
                    int updateOldFlag = 0;
                    // An old row matches when both relation ids are blank or both are equal and
                    // non-blank; for example old "A" with new "A" matches, while old "A" with a
                    // blank new id stays active and nothing is carried over.
                    if (StringUtils.isBlank(itemPO.getRelId()) && StringUtils.isBlank(insertPO.getRelId())) {
                        //都为空，都不存在关联关系，直接更新流水表的生效标识为0
                        updateOldFlag = encodedSerialMapper.updateInvalid(itemPO.getId());
                    }
                    if (!StringUtils.isBlank(itemPO.getRelId()) && itemPO.getRelId().equals(insertPO.getRelId())) {
                        //都不为空且相等，
                        updateOldFlag = encodedSerialMapper.updateInvalid(itemPO.getId());
                    }
                    //更新流水表的生效标识为0成功
                    if (updateOldFlag > 0) {
                        // A match whose invalidating update touched no rows is treated as
                        // unmatched and does not, by itself, cause the new serial to be inserted.
                        isInsertNewSerial = true;
                        //新旧流水表的生效日期一致，取旧的当前流水值
                        String effDate = composeEffDate(itemPO);
                        if (!StringUtils.isEmpty(effDate)) {
                            EncodedSerialGeneratePO esgParam = new EncodedSerialGeneratePO();
                            esgParam.setSerialId(itemPO.getId());
                            //查询当前的流水值记录表，获取当前流水表的流水值记录
                            List<EncodedSerialGeneratePO> esgList = encodedSerialGenerateMapper.getList(esgParam);
                            // An invalidated row with no generate record adds no generate row, but
                            // the new serial is still inserted because the flag is already set.
                            if (CollectionUtils.isEmpty(esgList)) {
                                continue;
                            }
                            // Only the first generate record of the old serial supplies the
                            // carried value.
                            Integer oldGenerateSerial = esgList.get(0).getGenerateValue();
                            //新增流水值表
                            EncodedSerialGeneratePO newGeneratePo = new EncodedSerialGeneratePO();
                            newGeneratePo.setId(Sequence.getInstance().nextId());
                            newGeneratePo.setSerialId(insertPO.getId());
                            newGeneratePo.setGeneratePrefix(insertPO.getEncodedSerialPrefix());
                            // The counter restarts at 1 unless the conditions below keep the old
                            // value.
                            newGeneratePo.setGenerateValue(1);
                            //重启更新标识为否并且前缀相同
                            if (!"1".equals(reqBO.getRestartFlag())
                                    && itemPO.getEncodedSerialPrefix().equals(insertPO.getEncodedSerialPrefix())
                                    //长度相同
                                    && itemPO.getEncodedSerialDigit().equals(insertPO.getEncodedSerialDigit())) {
                                // The old value continues only when the restart flag is not "1"
                                // and both the prefix and the digit count are unchanged.
                                newGeneratePo.setGenerateValue(oldGenerateSerial);
                                //如果不是按无限处理,并且和流水表记录的生效时间不一致,值改为1
                                if (!"none".equals(effDate) && !effDate.equals(itemPO.getEffDate())) {
                                    // A period change forces a restart: with type "year", an old
                                    // row whose stored effDate holds a different year from the
                                    // current one gets 1, while the same year keeps the old value.
                                    newGeneratePo.setGenerateValue(1);
                                }
                            }
                            // One generate row is inserted per matched old row, so several matches
                            // give the new serial several generate rows.
                            encodedSerialGenerateMapper.insert(newGeneratePo);
                        }
                    }
                }
            }
            //插入流水表
            if (isInsertNewSerial) {
                // The serial row is inserted after its generate rows.
                encodedSerialMapper.insert(insertPO);
                encodedSerialPOS.add(insertPO);
                map.put(cfcEncodedRuleBO.getEncodedRuleCode(),encodedSerialPOS);
            }
        }
    }

    /**
     * 处理生效类型获取到生效时间
     * @param encodedSerialPO 实体
     * @return 处理后的时间字符串
     */
    private String composeEffDate(EncodedSerialPO encodedSerialPO) {
        // "none" is returned as is; "date" yields yyyy-MM-dd, "year" the four-digit year, "mouth"
        // the two-digit month and "day" the two-digit day of month; any other type, null included,
        // yields null, and the month and day forms contain no year.
        if ("none".equals(encodedSerialPO.getEffType())) {
            return "none";
        }else if ("date".equals(encodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            return df.format(LocalDateTime.now());
        }else if ("year".equals(encodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy");
            return df.format(LocalDateTime.now());
        }else if ("mouth".equals(encodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("MM");
            return df.format(LocalDateTime.now());
        }else if ("day".equals(encodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("dd");
            return df.format(LocalDateTime.now());
        }
        return null;
    }

}
