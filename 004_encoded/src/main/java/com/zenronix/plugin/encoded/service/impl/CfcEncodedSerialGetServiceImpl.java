/*
 * Issues blocks of formatted serial numbers for an encoding rule identified by a center and a rule
 * code. getEncodedSerial first waits on a short-lived cache key, then calls getSerial. getSerial
 * validates the request, applies any pending rule-change notice from the cache (changeValid), and
 * loads the local effective rule rows. It retires rows whose effective period has passed, pulls
 * rules from the config center when no usable row remains, and picks one row by relation id. It
 * then fills the row's prefix placeholders, advances a counter row under a monitor lock and
 * zero-pads each number. Counter offsets found by changeValid reach counter creation through the
 * returned restart map.
 */
package com.zenronix.plugin.encoded.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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
import com.zenronix.plugin.encoded.service.CfcEncodedSerialGetService;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialGetServiceReqBO;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialGetServiceRspBO;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialServiceRspBO;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * 获取序列号
 */
@Service("cfcEncodedSerialGetService")
public class CfcEncodedSerialGetServiceImpl implements CfcEncodedSerialGetService {
    private static final Logger log = LoggerFactory.getLogger(CfcEncodedSerialGetServiceImpl.class);

    /**
     * Prefix of the cache key that holds rule-change notices; changeValid appends "_" and the
     * center.
     */
    private static final String CHANGE_ENCODED = "change_encoded";

    /**
     * Config-center lookup, used both for rules named by a change notice and for rules missing
     * from the local tables.
     */
    @Autowired
    private CfcEncodedRuleSelectCodeAbilityService cfcEncodedRuleSelectCodeAbilityService;

    /**
     * Local table of rule rows (prefix, digit width, effective type and date, relation id),
     * filtered by center, rule code, effFlag and tenant.
     */
    @Autowired
    private CfcEncodedSerialMapper cfcEncodedSerialMapper;

    /**
     * Counter rows keyed by rule row id, generated prefix and tenant; generateValue is the last
     * number handed out for that prefix.
     */
    @Autowired
    private CfcEncodedSerialGenerateMapper cfcEncodedSerialGenerateMapper;

    /**
     * Shared cache used for the setnx pacing key and for rule-change notices.
     */
    @Resource
    private CacheClient cacheService;

    /**
     * Tenant used only for the local rule query in getSerial when the request carries none;
     * counter rows and change handling use the request tenant as given.
     */
    @Value("${crc.sys.tenant.id:305775845729763327}")
    private Long crcTenantId;

    @Override
    @Transactional
    public CfcEncodedSerialGetServiceRspBO getEncodedSerial(CfcEncodedSerialGetServiceReqBO reqBO) {
        // Loops until setnx on "<center>_<ruleCode>_num" succeeds or ten tries have passed,
        // sleeping one second between tries. getSerial runs after the loop in both cases, so the
        // wait is at most about ten seconds.
        Boolean b = false;
        for (int i = 0; b == false && i < 10; i++) {
            log.info("i={}", i);
            String codeNumCache = reqBO.getCenter() + "_" + reqBO.getEncodedRuleCode() + "_num";
            log.info("编码变更     codeNumCache : {}", codeNumCache);
            // setnx returns 1 only when the key was absent. The key is never deleted here, only
            // left to expire.
            Long nxResult = cacheService.setnx((reqBO.getCenter() + "_" + reqBO.getEncodedRuleCode() + "_num"), "");
            if (nxResult == 1) {
                log.info("没有值");
                // A one-second expiry releases the key without an explicit delete, so the next
                // caller for the same rule waits up to about a second.
                cacheService.expire(reqBO.getCenter() + "_" + reqBO.getEncodedRuleCode() + "_num", 1);
                b = true;
            } else {
                log.info("有值");
                b = false;
                try {
                    // 线程休眠1秒
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restoring the interrupt flag makes any later sleep in this loop throw at
                    // once, so the remaining tries end without waiting.
                    Thread.currentThread().interrupt();
                }
            }
        }

        CfcEncodedSerialGetServiceRspBO rspBO = new CfcEncodedSerialGetServiceRspBO();
        // getSerial is also transactional and joins this transaction, since both are called on the
        // same instance.
        CfcEncodedSerialServiceRspBO cfcEncodedSerialServiceRspBO = getSerial(reqBO);
        rspBO.setSerialNoList(cfcEncodedSerialServiceRspBO.getSerialNoList());
        return rspBO;
    }

    @Override
    @Transactional
    public CfcEncodedSerialServiceRspBO getSerial(CfcEncodedSerialGetServiceReqBO reqBO) {
        // Logs the request before validParam runs, so even rejected requests appear in the log.
        log.info("获取编码入参：{}", JSON.toJSONString(reqBO));
        CfcEncodedSerialServiceRspBO rspBO = new CfcEncodedSerialServiceRspBO();
        //1、入参校验
        validParam(reqBO);
        //2、编码变更校验
        Map<Long, Integer> restartMap = changeValid(reqBO);


        //3、查询编码序列
        CfcEncodedSerialPO esParam = new CfcEncodedSerialPO();
        esParam.setCenter(reqBO.getCenter());
        esParam.setEncodedRuleCode(reqBO.getEncodedRuleCode());
        esParam.setEffFlag("1");
        // An empty request tenant falls back to crcTenantId for this query and for any
        // config-center fetch built from esParam.
        esParam.setSysTenantId(ObjectUtils.isEmpty(reqBO.getSysTenantId()) ? crcTenantId : reqBO.getSysTenantId());
        List<CfcEncodedSerialPO> cfcEncodedSerialPOS = cfcEncodedSerialMapper.getList(esParam);

        List<CfcEncodedSerialPO> validList = new ArrayList<>();
        List<Long> invalidIds = new ArrayList<>();
        //查询到编码序列数据，进行生效日期校验，如果失效就更新本地库
        if (!CollectionUtils.isEmpty(cfcEncodedSerialPOS)) {
            for (CfcEncodedSerialPO itemPO : cfcEncodedSerialPOS) {
                // A row is kept when its effType is "none" or when the stored effDate still equals
                // the value computed for now. For example, an effType "day" row stored with "05"
                // is retired once the current day-of-month reads "06". An unknown effType gives
                // null, and such a row lands in neither list and is left untouched.
                String effDate = composeEffDate(itemPO);
                if (!StringUtils.isEmpty(effDate)) {
                    if ("none".equals(effDate) || effDate.equals(itemPO.getEffDate())) {
                        validList.add(itemPO);
                    } else {
                        invalidIds.add(itemPO.getId());
                    }
                }
            }
        }
        log.info("查询本中心库，根据生效类型过滤得到的有效列表：{}", JSON.toJSONString(validList));
        //过滤出来的失效数据进行更新数据库
        if (!CollectionUtils.isEmpty(invalidIds)) {
            int result = cfcEncodedSerialMapper.updateInvalidBatch(invalidIds);
            // Any zero update count aborts the call, and the exception rolls back the surrounding
            // transaction.
            if (result < 1) {
                throw new CfcEncodedPluginBusinessException("8888", "更新失效编码序列状态失败");
            }
        }

        // Records that the config center was already consulted, so an empty match below is
        // reported instead of triggering a second fetch.
        boolean hasQueriedCfc = false;
        //本中心有效编码序列列表为空，是否需要新增？
        if (CollectionUtils.isEmpty(validList)) {
            log.info("=== 根据生效类型过滤后，有效列表为空，准备查询配置中心");
            hasQueriedCfc = true;
            // Every rule the config center returns for this center and code is inserted locally,
            // not only the one that matches the relation id.
            validList.addAll(getAllEncodedSerialPO(esParam));
            int insertFlag = cfcEncodedSerialMapper.insertBatch(validList);
            if (insertFlag < 1) {
                throw new CfcEncodedPluginBusinessException("8888", "更新编码序列失败");
            }

        }

        //根据关系ID过滤有效编码对象，实际获取cfcEncodedSerialPO
        CfcEncodedSerialPO cfcEncodedSerialPO = filterByRelId(reqBO, validList);
        // 当本中心有效列表为空并从配置中心获取了编码规则，而根据关系最终得到的序列为空，则说明配置中心没有符合该关系的编码规则
        if (hasQueriedCfc && ObjectUtils.isEmpty(cfcEncodedSerialPO)) {
            log.info("=== 查询配置中心得到的列表根据关系ID过滤后得到的对象为空");
            throw new CfcEncodedPluginBusinessException("8888", "未获取到关联的编码规则");
        }
        //本中心序列符合要求对象为空，则需要更新
        if (ObjectUtils.isEmpty(cfcEncodedSerialPO)) {
            log.info("=== 本中心有效列表不为空，但根据关系ID过来后得到的序列对象为空，准备查询配置中心");
            validList = getAllEncodedSerialPO(esParam);
            cfcEncodedSerialPO = filterByRelId(reqBO, validList);
            if (ObjectUtils.isEmpty(cfcEncodedSerialPO)) {
                throw new CfcEncodedPluginBusinessException("8888", "未获取到关联的编码规则");
            }
            int insertFlag = cfcEncodedSerialMapper.insert(cfcEncodedSerialPO);
            if (insertFlag < 1) {
                throw new CfcEncodedPluginBusinessException("8888", "更新关联的编码序列失败");
            }
        }
        List<String> serialNoList = new ArrayList<>();
        //4、生成流水号
        CfcEncodedSerialGeneratePO esgParam = new CfcEncodedSerialGeneratePO();
        // The prefix comes from the chosen rule row and may contain "${name}" placeholders that
        // are filled in before it becomes part of the counter key.
        String generatePrefix = cfcEncodedSerialPO.getEncodedSerialPrefix();
        //使用json替换	优先使用map的方式替换
        if (reqBO.getReplaceJson() != null && reqBO.getReplaceJson().size() > 0) {
            for (Map.Entry<String, Object> itemJson : reqBO.getReplaceJson().entrySet()) {
                // Map keys go into the pattern unescaped and values are quoted, so "$" or "\" in a
                // value is taken literally. A null value fails on toString. The map wins whenever it is non-empty, and the list is then
                // ignored.
                String itemJsonKey = "\\$\\{" + itemJson.getKey() + "}";
                generatePrefix = generatePrefix.replaceAll(itemJsonKey, Matcher.quoteReplacement(itemJson.getValue().toString()));
            }
        } else { // 使用占位符方式替换
            if (!CollectionUtils.isEmpty(reqBO.getReplaceValue())) {
                // Fills placeholders in order of appearance from the list. Placeholders past the
                // end of the list stay literal, because the skipped match is copied through by the
                // next append, so "${a}${b}X" with ["1"] gives "1${b}X". Extra list values are
                // ignored.
                String sp = "\\$\\{\\w+}";
                Pattern p = Pattern.compile(sp);
                Matcher m = p.matcher(generatePrefix);
                StringBuffer sb = new StringBuffer();
                int i = 0;
                while (m.find()) {
                    if (i < reqBO.getReplaceValue().size()) {
                        m.appendReplacement(sb, Matcher.quoteReplacement(reqBO.getReplaceValue().get(i++)));
                    }
                }
                m.appendTail(sb);
                generatePrefix = sb.toString();
            }
        }
        esgParam.setSerialId(cfcEncodedSerialPO.getId());
        esgParam.setGeneratePrefix(generatePrefix);
        // The raw request tenant is used here, not the crcTenantId fallback, so a request without
        // a tenant keys its counter on a null tenant.
        esgParam.setSysTenantId(reqBO.getSysTenantId());
        CfcEncodedSerialGeneratePO esgPO = null;
        // 获取bo入参中的流水号的个数(可选参)
        int num = reqBO.getNum() != null ? reqBO.getNum() : 1;

        /**
         * 查询数据前加独占锁，查询后更新当前值，释放锁
         */
        synchronized (this) {
            log.info("加锁");
            List<CfcEncodedSerialGeneratePO> esgList = cfcEncodedSerialGenerateMapper.getList(esgParam);
            Long esgId;
            if (esgList != null && esgList.size() > 0) {
                esgId = esgList.get(0).getId();
                // The row found first is advanced by num. The fresh read at the end of the block
                // supplies the resulting value.
                int updateFlag = cfcEncodedSerialGenerateMapper.updateGenerateValue(esgId, num);
                if (updateFlag < 1) {
                    throw new CfcEncodedPluginBusinessException("8888", "更新流水号失败");
                }
            } else {
                // No counter exists yet for this rule row and generated prefix, so one is created
                // whose value is the last number of this first block.
                esgId = Sequence.getInstance().nextId();
                esgParam.setId(esgId);
                if (restartMap.get(cfcEncodedSerialPO.getId()) != null) {
                    // When a change notice marked this new rule row for restart, numbering
                    // continues from the retired row's counter. For example, an old value of 57
                    // with num 1 stores 58.
                    esgParam.setGenerateValue(num + restartMap.get(cfcEncodedSerialPO.getId()));
                } else {
                    esgParam.setGenerateValue(num);
                }
                esgParam.setSysTenantId(reqBO.getSysTenantId());
                int insertFlag = cfcEncodedSerialGenerateMapper.insert(esgParam);
                if (insertFlag < 1) {
                    throw new CfcEncodedPluginBusinessException("8888", "更新流水号失败");
                }
            }
            // Re-reads the counter so the numbers below are built from the stored value and stored
            // prefix.
            esgPO = cfcEncodedSerialGenerateMapper.selectByPrimaryKey(esgId);
        }
        // 循环出所有流水号列表
        if (esgPO != null) {
            // Counts down i so the list is in ascending order. For example, generateValue 12, num
            // 3, digit 4 and prefix "PO" give PO0010, PO0011 and PO0012. Values longer than the
            // digit width are not truncated.
            for (int i = num - 1; i >= 0; i--) {
                String serialNo = esgPO.getGeneratePrefix() +
                        String.format("%0" + cfcEncodedSerialPO.getEncodedSerialDigit() + "d",
                                (esgPO.getGenerateValue() - i));
                serialNoList.add(serialNo);
            }
        }

        rspBO.setSerialNoList(serialNoList);
        // Returns the chosen rule row and counter row as well, for callers that need more than the
        // numbers.
        rspBO.setCfcEncodedSerialPO(cfcEncodedSerialPO);
        rspBO.setCfcEncodedSerialGeneratePO(esgPO);
        return rspBO;
    }

    /**
     * 根据规则对象中的关联对象id进行过滤
     */
    private CfcEncodedSerialPO filterByRelId(CfcEncodedSerialGetServiceReqBO reqBO, List<CfcEncodedSerialPO> validList) {
        // Selection rules: with no request relId, the first row with a blank relId wins. With a
        // relId, a blank-relId row is only a fallback that any relation match replaces. With
        // extendFlag "1", the match whose relId sits deepest in the request's "-"-separated path
        // wins. Otherwise only an exact relId and relType match counts, and it ends the search.
        CfcEncodedSerialPO cfcEncodedSerialPO = null;
        //extend（拓展标志）	1（支持拓展）；其他（不支持拓展）
        //支持拓展标志且关系类型匹配，拓展规则表中关联id最深的规则  处理
        int extendLength = -1;
        for (CfcEncodedSerialPO itemPO : validList) {
            //1、入参不带关系ID（只有配置的关系ID位空，才能取这条下的规则）
            if (StringUtils.isBlank(reqBO.getRelId())) {
                if (StringUtils.isBlank(itemPO.getRelId())) {
                    cfcEncodedSerialPO = itemPO;
                    break;
                } else {
                    continue;
                }
            }
            //未传type时默认org
            if (StringUtils.isBlank(reqBO.getRelType())) {
                // This sets the default on the request object itself, so the caller's request
                // keeps relType "org" afterwards.
                reqBO.setRelType("org");
            }

            //2、入参带关系ID且配置表关系ID为空
            if (StringUtils.isBlank(itemPO.getRelId())) {
                if (cfcEncodedSerialPO == null) {
                    cfcEncodedSerialPO = itemPO;
                }
                continue;
            }
            //3、入参带关系ID并且配置表关系ID不为空
            if ("1".equals(reqBO.getExtendFlag())) {
                //拓展：当表ID包含规则ID且标志一样，分割表ID后所处位置最深的规则为拓展属性表中规则
                if (reqBO.getRelId().contains(itemPO.getRelId()) && reqBO.getRelType().equals(itemPO.getRelType())) {

                    // Worked example: request relId "A-B-C" with rows relId "A" and "B" picks "B",
                    // whose index is 1, over "A", whose index is 0.
                    String[] ids = reqBO.getRelId().split("-");
                    for (int i = 0; i < ids.length; i++) {
                        if (ids[i].equals(itemPO.getRelId())) {
                            if (i > extendLength) {
                                extendLength = i;
                                cfcEncodedSerialPO = itemPO;
                            }
                        }
                    }
                }
            } else {
                //没有拓展标志|关系标识符都一样的话，就是符合的规则
                if (reqBO.getRelId().equals(itemPO.getRelId()) && reqBO.getRelType().equals(itemPO.getRelType())) {
                    cfcEncodedSerialPO = itemPO;
                    break;
                }
            }
        }
        if (cfcEncodedSerialPO != null) {
            // Sets the request tenant on the chosen row, which may be an element of validList
            // rather than a copy.
            cfcEncodedSerialPO.setSysTenantId(reqBO.getSysTenantId());
        }
        return cfcEncodedSerialPO;
    }

    /**
     * 编码变更校验
     */
    private Map<Long, Integer> changeValid(CfcEncodedSerialGetServiceReqBO reqBO) {
        log.info("=============编码变更校验开始==============");
        // Maps a newly inserted rule row id to the last counter value of the row it replaced, when
        // restart is requested. Otherwise the map is empty.
        Map<Long, Integer> restartMap = new HashMap<>();
        String changeRedisKey = CHANGE_ENCODED + "_" + reqBO.getCenter();
        log.info("编码变更     changeRedisKey : {}", changeRedisKey);
        // The change notice is a JSON array of objects carrying "id" and "restartFlag", stored
        // under "change_encoded_<center>". It is deleted right after being read, so only one
        // caller processes a notice, and put back if the transaction rolls back.
        Object changeRedisObject = cacheService.get(changeRedisKey);
        JSONArray jsonArray = null;
        if (changeRedisObject != null) {
            jsonArray = JSONArray.parseArray(changeRedisObject.toString());
            cacheService.delete(changeRedisKey);
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCompletion(int status) {
                    if (status == STATUS_ROLLED_BACK) {
                        cacheService.set(changeRedisKey, changeRedisObject);
                    }
                }
            });
        } else {
            jsonArray = new JSONArray();
        }

        if (jsonArray != null && jsonArray.size() > 0) {
            // Caches the local rows per rule code, so later notice entries for the same code reuse
            // the list, including rows added here, instead of querying again.
            Map<String, List<CfcEncodedSerialPO>> map = new HashMap<>(jsonArray.size());
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                CfcEncodedRuleSelectCodeAbilityReqBo cfcEncodedRuleSelectCodeAbilityReqBo = new CfcEncodedRuleSelectCodeAbilityReqBo();
                cfcEncodedRuleSelectCodeAbilityReqBo.setId(jsonObject.getLong("id"));
                // Each notice entry is resolved by rule id in the config center. A failing
                // response aborts the whole call and the notice is restored by the rollback hook.
                CfcEncodedRuleSelectCodeAbilityRspBo cfcEncodedRuleSelectCodeAbilityRspBo = cfcEncodedRuleSelectCodeAbilityService.selectEncodedRuleDetail(cfcEncodedRuleSelectCodeAbilityReqBo);
                if (!"0000".equals(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode())) {
                    throw new CfcEncodedPluginBusinessException(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode(), cfcEncodedRuleSelectCodeAbilityRspBo.getRespDesc());
                }
                CfcEncodedRuleBO cfcEncodedRuleBO = null;
                List<CfcEncodedSerialPO> cfcEncodedSerialPOS = null;
                if (!CollectionUtils.isEmpty(cfcEncodedRuleSelectCodeAbilityRspBo.getEncodedRuleList())) {
                    // Only the first rule returned is used. With no rule, the local list stays
                    // null and the entry is skipped.
                    cfcEncodedRuleBO = cfcEncodedRuleSelectCodeAbilityRspBo.getEncodedRuleList().get(0);
                    log.info("编码变更     cfcEncodedRuleBO : {}", JSONObject.toJSONString(cfcEncodedRuleBO));
                    cfcEncodedSerialPOS = map.get(cfcEncodedRuleBO.getEncodedRuleCode());
                    if (CollectionUtils.isEmpty(cfcEncodedSerialPOS)) {
                        CfcEncodedSerialPO esParam = new CfcEncodedSerialPO();
                        esParam.setCenter(cfcEncodedRuleBO.getCenter());
                        esParam.setEncodedRuleCode(cfcEncodedRuleBO.getEncodedRuleCode());
                        esParam.setEffFlag("1");
                        // 接口输入加上租户
                        esParam.setSysTenantId(reqBO.getSysTenantId());
                        cfcEncodedSerialPOS = cfcEncodedSerialMapper.getList(esParam);
                    }
                }

                if (!CollectionUtils.isEmpty(cfcEncodedSerialPOS)) {
                    log.info("编码变更     encodedSerialPOMap : {}", JSONObject.toJSONString(cfcEncodedSerialPOS));
                    // Builds the replacement row from the config rule with a fresh id and an
                    // effDate for the current period. It is inserted only if a current-period
                    // local row exists.
                    CfcEncodedSerialPO insertPO = new CfcEncodedSerialPO();
                    BeanUtils.copyProperties(cfcEncodedRuleBO, insertPO);
                    insertPO.setId(Sequence.getInstance().nextId());
                    insertPO.setEncodedSerialPrefix(cfcEncodedRuleBO.getEncodedSerialPrefix());
                    insertPO.setEncodedSerialDigit(cfcEncodedRuleBO.getEncodedSerialDigit());
                    insertPO.setEffFlag("1");
                    insertPO.setEffType(cfcEncodedRuleBO.getEffType());
                    insertPO.setEffDate(composeEffDate(insertPO));
                    insertPO.setRelType(cfcEncodedRuleBO.getRelType());
                    insertPO.setRelId(cfcEncodedRuleBO.getRelId());
                    // 后续需要的租户ID
                    insertPO.setSysTenantId(reqBO.getSysTenantId());

                    // 当前有效编码个数
                    int currentValidNum = 0;
                    //如果配置了重启标志，并且本中心生效编码中日期发生变化，后续需要查询流水号表，设置重启起始id
                    CfcEncodedSerialPO restartPO = null;
                    for (CfcEncodedSerialPO itemPO : cfcEncodedSerialPOS) {
                        int operateFlag = 0;
                        //先过滤无拓展关系的规则
                        if (StringUtils.isBlank(itemPO.getRelId()) && StringUtils.isBlank(insertPO.getRelId())) {
                            //1、没有关系ID且有效数据，直接更新为无效
                            operateFlag = cfcEncodedSerialMapper.updateInvalid(itemPO.getId());
                        }
                        //关系ID相同时，确认是同一关系的多个规则
                        if (!StringUtils.isBlank(itemPO.getRelId()) && itemPO.getRelId().equals(insertPO.getRelId())) {
                            //1、有关系ID且有效数据，直接更新为无效
                            operateFlag = cfcEncodedSerialMapper.updateInvalid(itemPO.getId());
                        }
                        //没有选中之前，要先过滤失效的
                        String effDate = composeEffDate(itemPO);
                        // Counts rows still in their effective period. Under restartFlag "1", the
                        // last such row that this pass actually retired becomes the source of the
                        // restart offset.
                        if (effDate != null && ("".equals(effDate) || effDate.equals(itemPO.getEffDate()))) {
                            //重启流水号表列表中只有有效数据的重启标识符为1，但实际数据可能存在多条数据
                            if ("1".equals(jsonObject.getString("restartFlag"))) {
                                if (operateFlag > 0) {
                                    restartPO = itemPO;
                                }
                            }
                            currentValidNum++;
                        }
                        log.info("编码变更     updateInvalid : {}", operateFlag);
                    }

                    // With no current-period row, matching rows are still retired but nothing is
                    // inserted, so getSerial later finds no valid row and falls back to the config
                    // center.
                    if (currentValidNum > 0) {
                        int operateFlag = cfcEncodedSerialMapper.insert(insertPO);
                        log.info("编码变更     insert : {}", operateFlag);
                        // Adds the inserted row to the cached list so later entries for the same
                        // code also retire it.
                        cfcEncodedSerialPOS.add(insertPO);
                        map.put(cfcEncodedRuleBO.getEncodedRuleCode(), cfcEncodedSerialPOS);
                        if (restartPO != null) {
                            CfcEncodedSerialGeneratePO esgParam = new CfcEncodedSerialGeneratePO();
                            esgParam.setSerialId(restartPO.getId());
                            esgParam.setSysTenantId(restartPO.getSysTenantId());
                            List<CfcEncodedSerialGeneratePO> esgList = cfcEncodedSerialGenerateMapper.getList(esgParam);
                            // The offset is taken only when exactly one counter row exists for the
                            // retired rule row, since several prefixes would leave the starting
                            // value ambiguous.
                            if (!CollectionUtils.isEmpty(esgList) && esgList.size() == 1) {
                                restartMap.put(insertPO.getId(), esgList.get(0).getGenerateValue());
                            }
                        }
                    }
                }
            }
        }
        return restartMap;
    }

    /**
     * 组装生效时间
     */
    private String composeEffDate(CfcEncodedSerialPO cfcEncodedSerialPO) {
        // Returns the value that identifies the current effective period for the row's effType. A
        // row stays valid while the value computed now equals the one stored when it was created.
        if ("none".equals(cfcEncodedSerialPO.getEffType())) {
            return "none";
        }
        if ("date".equals(cfcEncodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            // For "date", the full day is compared, so the row turns over every day.
            return df.format(LocalDateTime.now());
        }
        if ("year".equals(cfcEncodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy");
            return df.format(LocalDateTime.now());
        }
        if ("mouth".equals(cfcEncodedSerialPO.getEffType())) {
            // For "mouth", only the two-digit month is compared, so the same month in a different
            // year also matches.
            DateTimeFormatter df = DateTimeFormatter.ofPattern("MM");
            return df.format(LocalDateTime.now());
        }
        if ("day".equals(cfcEncodedSerialPO.getEffType())) {
            // For "day", only the day-of-month is compared, so the same day in a different month
            // also matches.
            DateTimeFormatter df = DateTimeFormatter.ofPattern("dd");
            return df.format(LocalDateTime.now());
        }
        // Any other effType, including null, yields null. Callers then neither keep nor retire the
        // row.
        return null;
    }

    /**
     * 获取所有编码序列表数据, 配置中心
     */
    private List<CfcEncodedSerialPO> getAllEncodedSerialPO(CfcEncodedSerialPO esPO) {
        // Builds unsaved rows from every config-center rule for the center and rule code. The
        // callers insert them.
        log.info("getAllEncodedSerialPO : {}", JSONObject.toJSONString(esPO));
        CfcEncodedRuleSelectCodeAbilityReqBo cfcEncodedRuleSelectCodeAbilityReqBo = new CfcEncodedRuleSelectCodeAbilityReqBo();
        cfcEncodedRuleSelectCodeAbilityReqBo.setCenter(esPO.getCenter());
        cfcEncodedRuleSelectCodeAbilityReqBo.setEncodedRuleCode(esPO.getEncodedRuleCode());
        cfcEncodedRuleSelectCodeAbilityReqBo.setSysTenantId(esPO.getSysTenantId());
        log.info("getAllEncodedSerialPO : {}", JSONObject.toJSONString(cfcEncodedRuleSelectCodeAbilityReqBo));
        CfcEncodedRuleSelectCodeAbilityRspBo cfcEncodedRuleSelectCodeAbilityRspBo =
                cfcEncodedRuleSelectCodeAbilityService.selectEncodedRuleDetail(cfcEncodedRuleSelectCodeAbilityReqBo);
        if (!"0000".equals(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode())) {
            throw new CfcEncodedPluginBusinessException(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode(), cfcEncodedRuleSelectCodeAbilityRspBo.getRespDesc());
        }

        List<CfcEncodedRuleBO> encodedRuleList = cfcEncodedRuleSelectCodeAbilityRspBo.getEncodedRuleList();
        List<CfcEncodedSerialPO> addList = new ArrayList<>();
        for (CfcEncodedRuleBO encodedRuleBO : encodedRuleList) {
            CfcEncodedSerialPO insertPO = new CfcEncodedSerialPO();
            // Copies center, rule code and the other fields of the query object, then overrides
            // them with the rule's values and a fresh id.
            BeanUtils.copyProperties(esPO, insertPO);
            insertPO.setId(Sequence.getInstance().nextId());
            insertPO.setEncodedSerialPrefix(encodedRuleBO.getEncodedSerialPrefix());
            insertPO.setEncodedSerialDigit(encodedRuleBO.getEncodedSerialDigit());
            insertPO.setEffFlag("1");
            insertPO.setEffType(encodedRuleBO.getEffType());
            insertPO.setEffDate(composeEffDate(insertPO));
            insertPO.setRelType(encodedRuleBO.getRelType());
            insertPO.setRelId(encodedRuleBO.getRelId());
            // 后续需要的租户ID
            insertPO.setSysTenantId(encodedRuleBO.getSysTenantId());
            addList.add(insertPO);
        }
        log.info("===调用配置中心，编码：{}， 编码规则集合：{}", esPO.getEncodedRuleCode(), addList);
        return addList;
    }

    /**
     * 获取序列入参校验
     */
    private void validParam(CfcEncodedSerialGetServiceReqBO reqBO) {
        // Only the request itself, center and rule code are required. Relation id, relType, num,
        // tenant and replacement values are optional and are defaulted or skipped later.
        if (reqBO == null) {
            throw new CfcEncodedPluginBusinessException("8888", "编码规则为空");
        }
        if (StringUtils.isBlank(reqBO.getCenter())) {
            throw new CfcEncodedPluginBusinessException("8888", "编码规则所属中心为空");
        }
        if (StringUtils.isBlank(reqBO.getEncodedRuleCode())) {
            throw new CfcEncodedPluginBusinessException("8888", "编码规则编码为空");
        }

    }
}
