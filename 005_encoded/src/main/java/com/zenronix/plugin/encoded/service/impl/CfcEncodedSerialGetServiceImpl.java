/*
 * Issues serial numbers for a center and encoded-rule code. getEncodedSerial runs getSerial inside
 * a new programmatic transaction and retries it once. getSerial validates the request and applies
 * pending rule-change events from the cache (changeValid). It then loads the center's active
 * serial configs, retires those whose effective period has passed, and falls back to the config
 * center (getAllEncodedSerialPO) when none fit. Next it picks the config for the request's
 * relation ID (filterByRelId), resolves prefix placeholders, bumps or creates the counter row for
 * that resolved prefix, and formats the numbers. The serial and serial-generate tables plus the
 * cache key "change_encoded_<center>" are the shared state.
 */
package com.zenronix.plugin.encoded.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ohaotian.plugin.cache.CacheClient;
import com.ohaotian.plugin.db.Sequence;
import com.zenronix.cfc.ability.api.CfcEncodedRuleQryDetailAbilityService;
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
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service("cfcEncodedSerialGetService")
public class CfcEncodedSerialGetServiceImpl implements CfcEncodedSerialGetService {

    private static final Logger log = LoggerFactory.getLogger(CfcEncodedSerialGetServiceImpl.class);
    /**
     * Used only by changeValid; the rest of the class logs through log.
     */
    private static final Logger LOGGER  = LoggerFactory.getLogger(CfcEncodedSerialGetServiceImpl.class);

    @Autowired
    private CfcEncodedRuleSelectCodeAbilityService cfcEncodedRuleSelectCodeAbilityService;

    @Autowired
    private CfcEncodedRuleQryDetailAbilityService cfcEncodedRuleQryDetailAbilityService;

    @Autowired
    private CfcEncodedSerialMapper cfcEncodedSerialMapper;

    @Autowired
    private CfcEncodedSerialGenerateMapper cfcEncodedSerialGenerateMapper;

    @Resource
    private CacheClient cacheService;

    /**
     * Cache key prefix; changeValid appends "_" and the request's center, so each center has its
     * own queue of pending rule-change events.
     */
    private static final String CHANGE_ENCODED = "change_encoded";

    @Autowired
    private DataSourceTransactionManager dataSourceTransactionManager;

    @Override
    public CfcEncodedSerialGetServiceRspBO getEncodedSerial(CfcEncodedSerialGetServiceReqBO reqBO) {
        // The retry reruns the whole transaction, including changeValid. That works because the
        // rollback of the first attempt puts any consumed change events back into the cache. A
        // second failure propagates to the caller.
        CfcEncodedSerialGetServiceRspBO rspBO = new CfcEncodedSerialGetServiceRspBO();
        CfcEncodedSerialServiceRspBO cfcEncodedSerialServiceRspBO;
        // 失败时重试一次
        try {
            cfcEncodedSerialServiceRspBO = transaction(reqBO);
        } catch (Exception e) {
            log.error(e.getMessage());
            cfcEncodedSerialServiceRspBO = transaction(reqBO);
        }
        rspBO.setSerialNoList(cfcEncodedSerialServiceRspBO.getSerialNoList());
        return rspBO;
    }

    private CfcEncodedSerialServiceRspBO transaction(CfcEncodedSerialGetServiceReqBO reqBO) {
        // 事务 开启
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        // REQUIRES_NEW suspends any caller transaction, so the counter increment is committed on
        // its own when this method returns, whatever the caller later does.
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        TransactionStatus status = dataSourceTransactionManager.getTransaction(def);
        try {
            // getSerial is invoked directly on this object, so the transaction in effect is the
            // one opened here, not one from its @Transactional annotation. That open transaction
            // also supplies the synchronization that changeValid registers its rollback callback
            // with.
            CfcEncodedSerialServiceRspBO cfcEncodedSerialServiceRspBO = getSerial(reqBO);
            dataSourceTransactionManager.commit(status);
            return cfcEncodedSerialServiceRspBO;
        } catch (Exception e) {
            dataSourceTransactionManager.rollback(status);
            // Every failure is reported as code 8888, with the message of its cause.
            throw new CfcEncodedPluginBusinessException("8888", "更新编码序列失败:" + e.getMessage());
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public CfcEncodedSerialServiceRspBO getSerial(CfcEncodedSerialGetServiceReqBO reqBO) {
        log.info("获取编码入参：{}", JSON.toJSONString(reqBO));
        CfcEncodedSerialServiceRspBO rspBO = new CfcEncodedSerialServiceRspBO();
        // 1、校验入参
        validParam(reqBO);

        // 处理编码变更事件
        Map<Long, Integer> restartMap = changeValid(reqBO);

        // 2、查询本中心库，校验生效类型是否需要更新生衍生记录
        //初始化对象条件用于查询
        CfcEncodedSerialPO esParam = new CfcEncodedSerialPO();
        esParam.setCenter(reqBO.getCenter());
        esParam.setEncodedRuleCode(reqBO.getEncodedRuleCode());
        // "1" marks an active config row; every row this class inserts gets this flag.
        esParam.setEffFlag("1");
        //查询本中心库的有效序列
        List<CfcEncodedSerialPO> cfcEncodedSerialPOS = cfcEncodedSerialMapper.getList(esParam);
        List<CfcEncodedSerialPO> validList = new ArrayList<>();
        List<Long> invalidIds = new ArrayList<>();
        if (!CollectionUtils.isEmpty(cfcEncodedSerialPOS)) {
            for (CfcEncodedSerialPO itemPO : cfcEncodedSerialPOS) {
                //按生效类型计算当前生效日期
                String effDate = composeEffDate(itemPO);
                //未知的生效类型跳过
                if (StringUtils.isEmpty(effDate)) {
                    // A null period means an unknown effType; such a row is neither kept nor
                    // retired.
                    continue;
                }
                if (!("none".equals(effDate)) && !effDate.equals(itemPO.getEffDate())) {
                    //已过期，置为失效
                    invalidIds.add(itemPO.getId());
                } else {
                    //没过期的生效
                    validList.add(itemPO);
                }
            }
        }
        log.info("查询本中心库，根据生效类型过滤得到的有效列表：{}", JSON.toJSONString(validList));
        //将过期的序列置为失效
        if (!CollectionUtils.isEmpty(invalidIds)) {
            int result = cfcEncodedSerialMapper.updateInvalidBatch(invalidIds);
            // Fewer than one updated row counts as failure, and the exception rolls back the whole
            // transaction.
            if (result < 1) {
                throw new CfcEncodedPluginBusinessException("8888", "更新失效编码序列状态失败");
            }
        }

        // 3、如果校验后有效列表为空，则需要查询配置中心
        Boolean hasQueriedCfc = false;
        if (CollectionUtils.isEmpty(validList)) {
            log.info("=== 根据生效类型过滤后，有效列表为空，准备查询配置中心");
            hasQueriedCfc = true;
            // Every rule the config center returns for this center and code is stored locally, not
            // only the one that will match, so later calls find them without another remote query.
            validList.addAll(getAllEncodedSerialPO(esParam));
            int insertFlag = cfcEncodedSerialMapper.insertBatch(validList);
            if (insertFlag < 1) {
                throw new CfcEncodedPluginBusinessException("8888", "更新编码序列失败");
            }
        }
        // 4、根据关系ID拼装并过滤出特定关系ID下的序列规则
        //根据relId过滤出来的实体
        CfcEncodedSerialPO cfcEncodedSerialPO = filterByRelId(reqBO, validList);
        // The list was just built from the config center, so querying again could not change the
        // result; fail at once.
        if (hasQueriedCfc && ObjectUtils.isEmpty(cfcEncodedSerialPO)) {
            log.info("=== 查询配置中心得到的列表根据关系ID过滤后得到的对象为空");
            throw new CfcEncodedPluginBusinessException("8888", "未获取到关联的编码规则");
        }

        // 5、查询配置中心
        if (ObjectUtils.isEmpty(cfcEncodedSerialPO)) {
            // Local configs exist but none fits this relation ID. Fetch again and insert only the
            // matching rule, leaving the other fetched rules unsaved.
            log.info("=== 本中心有效列表不为空，但根据关系ID过来后得到的序列对象为空，准备查询配置中心");
            validList = getAllEncodedSerialPO(esParam);
            //根据relId拿到该对象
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
        CfcEncodedSerialGeneratePO esgParam = new CfcEncodedSerialGeneratePO();

        // 6、先查询流水号生成表，是否存在相同编码的
        //替换前缀中的占位符
        String generatePrefix = cfcEncodedSerialPO.getEncodedSerialPrefix();
        if (reqBO.getReplaceJson() != null && reqBO.getReplaceJson().size() > 0) {
            //按名称替换 ${key}
            for (Map.Entry<String, Object> itemJson : reqBO.getReplaceJson().entrySet()) {
                // The key goes into the regex as is, so '$' or '\' in it keeps its regex meaning;
                // the value is quoted and taken literally. replaceJson takes precedence over
                // replaceValue.
                String itemJsonKey = "\\$\\{" + itemJson.getKey() + "\\}";
                generatePrefix = generatePrefix.replaceAll(itemJsonKey, Matcher.quoteReplacement(itemJson.getValue().toString()));
            }
        } else if (!CollectionUtils.isEmpty(reqBO.getReplaceValue())) {
            //按顺序替换 ${xxx} 占位符
            String sp = "\\$\\{\\w+\\}";
            Pattern p = Pattern.compile(sp);// 生成正则表达式对象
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
        // The counter is looked up by config id plus resolved prefix, so each distinct prefix
        // after substitution keeps its own running count.
        esgParam.setSerialId(cfcEncodedSerialPO.getId());
        esgParam.setGeneratePrefix(generatePrefix);
        List<CfcEncodedSerialGeneratePO> esgList = cfcEncodedSerialGenerateMapper.getList(esgParam);
        int num = reqBO.getNum() != null ? reqBO.getNum() : 1;// 默认获取一个编码
        // 既有流水号起始值
        Long encodedSerialValue = cfcEncodedSerialPO.getEncodedSerialValue();
        // Holds num until it is replaced by num plus the stored counter when the config has an
        // encodedSerialValue.
        Integer oldGenerateValue = num;
        // 存在相同前缀的流水记录，累加流水值
        Long esgId;
        if (esgList != null && esgList.size() > 0) {
            // Only the first matching counter row is used. Which update query runs depends only on
            // whether the config has an encodedSerialValue; both get the row id and num, and the
            // result is read back afterwards.
            esgId = esgList.get(0).getId();
            int updateFlag;
            //配置了既有流水号起始值时按百位进位规则更新
            if (null != cfcEncodedSerialPO.getEncodedSerialValue()){
                updateFlag = cfcEncodedSerialGenerateMapper.updateGenerateValueTow(esgId, num);
            } else{
                updateFlag = cfcEncodedSerialGenerateMapper.updateGenerateValue(esgId, num);
            }
            if (updateFlag < 1) {
                throw new CfcEncodedPluginBusinessException("8888", "更新流水号失败");
            }

        } else {
            // 不存在，新增流水号生成表数据
            esgId = Sequence.getInstance().nextId();
            esgParam.setId(esgId);
            //编码变更且需延续计数时，在原流水值基础上累加
            if (restartMap.get(cfcEncodedSerialPO.getId()) != null) {
                    esgParam.setGenerateValue(num + restartMap.get(cfcEncodedSerialPO.getId()));
            } else {
                if (null != cfcEncodedSerialPO.getEncodedSerialValue()) {
                    // With an encodedSerialValue only the last two digits are kept: num 3 stores
                    // 3, num 150 stores 50.
                    esgParam.setGenerateValue(num%100);
                } else {
                    esgParam.setGenerateValue(num);
                }
            }
            int insertFlag = cfcEncodedSerialGenerateMapper.insert(esgParam);
            if (insertFlag < 1) {
                throw new CfcEncodedPluginBusinessException("8888", "更新流水号失败");
            }
        }

        // Re-read so the loop sees the counter as the database now holds it, after the increment
        // done in SQL or the insert above.
        CfcEncodedSerialGeneratePO esgPO = cfcEncodedSerialGenerateMapper.selectByPrimaryKey(esgId);
        if (null != cfcEncodedSerialPO.getEncodedSerialValue()){
                // With encodedSerialValue E and value V = num + stored counter, each number is
                // prefix, then E minus V/100, then V%100 in two digits. For example E=500 and
                // V=205 give 498 followed by "05".
                oldGenerateValue = num + esgPO.getGenerateValue();
                // 百位以上扣减起始值，十位、个位作为流水后两位
                Long newEncodedSerialValue = getSubstracValue(encodedSerialValue,oldGenerateValue);
                if(!encodedSerialValue.equals(newEncodedSerialValue)){
                    // Runs only when V reaches 100. It passes the hundreds count V/100 (2 in the
                    // example) to updateEncodedSerialValue, and the row is re-read so the returned
                    // config reflects it. The numbers below are still built from E as read before
                    // this update.
                    cfcEncodedSerialMapper.updateEncodedSerialValue(esgPO.getSerialId(),oldGenerateValue/100);
                }
            //刷新最新的实体cfcEncodedSerialPO;
            cfcEncodedSerialPO = cfcEncodedSerialMapper.selectByPrimaryKey(esgPO.getSerialId());
        }

        // 7、拼装流水号: 前缀 + 流水号
        for (int i = num - 1; i >= 0; i--) {
            String serialNo;
            if (null == cfcEncodedSerialPO.getEncodedSerialValue()) {
                 serialNo =  esgPO.getGeneratePrefix() + String.format("%0" + cfcEncodedSerialPO.getEncodedSerialDigit() + "d", esgPO.getGenerateValue() - i);
            } else{
                 Integer generateValue = oldGenerateValue - i;
                 // generateValue%100 is always two digits, while the part before it shrinks by one
                 // for every hundred: E=500 with value 99 gives 500 and "99", and with value 100
                 // gives 499 and "00".
                 serialNo =  esgPO.getGeneratePrefix() + getSubstracValue(encodedSerialValue,generateValue) + String.format("%02d", generateValue%100);
            }
            serialNoList.add(serialNo);
        }
        rspBO.setSerialNoList(serialNoList);
        rspBO.setCfcEncodedSerialPO(cfcEncodedSerialPO);
        // 同时返回流水号生成记录
        rspBO.setCfcEncodedSerialGeneratePO(esgPO);
        return rspBO;
    }

    /**
     * Returns E unchanged below 100, otherwise E less the hundreds of num: E=500 with num 250
     * gives 498. Callers reach it only when E is non-null.
     */
    private Long getSubstracValue(Long encodedSerialValue, Integer num) {
        if (num<100){
            return encodedSerialValue;
        }
        return encodedSerialValue - num/100;
    }

    /**
     * Picks one config for the request's relation. Without a relId it takes the first config that
     * has none. With a relId it takes an exact relId and relType match, or in extend mode the
     * deepest matching path segment. A config without relId serves as fallback in both cases, and
     * null means nothing fits.
     */
    private CfcEncodedSerialPO filterByRelId(CfcEncodedSerialGetServiceReqBO reqBO, List<CfcEncodedSerialPO> validList) {
        CfcEncodedSerialPO cfcEncodedSerialPO = null;
        int extendLength = -1;
        for (CfcEncodedSerialPO itemPO : validList) {
            if (StringUtils.isBlank(reqBO.getRelId())) {
                if (!StringUtils.isBlank(itemPO.getRelId())) {
                    continue;
                }
                //请求无关系ID时取无关系ID的规则
                cfcEncodedSerialPO = itemPO;
                break;
            } else {
                // 当前RelID非空
                if (StringUtils.isBlank(reqBO.getRelType())) {
                    // Defaulting writes into the request itself, so a second call and the later
                    // code see relType "org".
                    reqBO.setRelType("org");
                }
                //规则无关系ID，作为兜底
                if (StringUtils.isBlank(itemPO.getRelId())) {
                    // 判空，不直接return，因为后面还有可能有父级的编码规则，优先匹配父级
                    if (cfcEncodedSerialPO == null) {
                        // Only the first relId-less config is kept as fallback, and a later
                        // relation match replaces it.
                        cfcEncodedSerialPO = itemPO;
                    }
                    continue;
                }
                if ("1".equals(reqBO.getExtendFlag())) {
                    // In extend mode the request relId is a hyphen-separated path. The contains
                    // check only pre-filters; the loop below requires a whole segment to be equal.
                    if (reqBO.getRelId().contains(itemPO.getRelId()) && reqBO.getRelType().equals(itemPO.getRelType())) {
                        //关系ID以-分隔，取层级最深的匹配
                        String[] ids = reqBO.getRelId().split("-");
                        for (int i = 0; i < ids.length; i++) {
                            // Prefers the deepest segment: for a request "10-20-30", configs "10"
                            // and "20" match at indexes 0 and 1, so "20" wins whatever the list
                            // order.
                            if (ids[i].equals(itemPO.getRelId()) && i > extendLength) {
                                extendLength = i;
                                cfcEncodedSerialPO = itemPO;
                            }
                        }
                    }
                } else if (reqBO.getRelId().equals(itemPO.getRelId()) && reqBO.getRelType().equals(itemPO.getRelType())) {
                    cfcEncodedSerialPO = itemPO;
                    break;
                }
            }
        }
        return cfcEncodedSerialPO;
    }

    /**
     * Consumes the cached change events for the request's center. Each event is a JSON object with
     * "id" and optional "restartFlag". For each event the changed rule is fetched from the config
     * center, local configs with the same relation are retired, and a new active config is
     * inserted. The result maps a new config id to the counter value it should continue from.
     */
    private Map<Long, Integer> changeValid(CfcEncodedSerialGetServiceReqBO reqBO) {
        LOGGER.info("=============编码变更校验开始==============");
        Map<Long, Integer> restartMap = new HashMap<>();
        String changeRedisKey = CHANGE_ENCODED + "_" + reqBO.getCenter();
        LOGGER.info("编码变更     changeRedisKey : {}", changeRedisKey);
        Map<String, List<CfcEncodedSerialPO>> map = new HashMap<>();
        // 读取并清除缓存中的编码变更事件，事务回滚时放回
        Object changeRedisObject = cacheService.get(changeRedisKey);
        JSONArray jsonArray = null;
        if (changeRedisObject != null) {
            jsonArray = JSONArray.parseArray(changeRedisObject.toString());
            // The entry is deleted before processing. The callback puts the original value back
            // only on rollback, so events are consumed exactly when the transaction commits.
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
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                CfcEncodedRuleSelectCodeAbilityReqBo cfcEncodedRuleSelectCodeAbilityReqBo = new CfcEncodedRuleSelectCodeAbilityReqBo();
                cfcEncodedRuleSelectCodeAbilityReqBo.setId(jsonObject.getLong("id"));
                //查询配置中心中变更后的编码规则
                CfcEncodedRuleSelectCodeAbilityRspBo cfcEncodedRuleSelectCodeAbilityRspBo = cfcEncodedRuleSelectCodeAbilityService.selectEncodedRuleDetail(cfcEncodedRuleSelectCodeAbilityReqBo);
                if (!"0000".equals(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode())) {
                    throw new CfcEncodedPluginBusinessException(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode(), cfcEncodedRuleSelectCodeAbilityRspBo.getRespDesc());
                }
                CfcEncodedRuleBO cfcEncodedRuleBO = null;
                if (!CollectionUtils.isEmpty(cfcEncodedRuleSelectCodeAbilityRspBo.getEncodedRuleList())) {
                    cfcEncodedRuleBO = cfcEncodedRuleSelectCodeAbilityRspBo.getEncodedRuleList().get(0);
                }
                if (cfcEncodedRuleBO == null) {
                    // An event whose rule is no longer returned by the config center is dropped
                    // silently.
                    continue;
                }
                LOGGER.info("编码变更     cfcEncodedRuleBO : {}",JSONObject.toJSONString(cfcEncodedRuleBO));

                //先查询本中心库  组织数据
                List<CfcEncodedSerialPO> cfcEncodedSerialPOS = map.get(cfcEncodedRuleBO.getEncodedRuleCode());
                if (CollectionUtils.isEmpty(cfcEncodedSerialPOS)) {
                    CfcEncodedSerialPO esParam = new CfcEncodedSerialPO();
                    esParam.setCenter(cfcEncodedRuleBO.getCenter());
                    esParam.setEncodedRuleCode(cfcEncodedRuleBO.getEncodedRuleCode());
                    esParam.setEffFlag("1");
                    //查到规则对应的所有流水配置
                     cfcEncodedSerialPOS = cfcEncodedSerialMapper.getList(esParam);
                }
                if (!CollectionUtils.isEmpty(cfcEncodedSerialPOS)) {
                    LOGGER.info("编码变更     encodedSerialPOMap : {}",JSONObject.toJSONString(cfcEncodedSerialPOS));
                    CfcEncodedSerialPO insertPO = new CfcEncodedSerialPO();
                    BeanUtils.copyProperties(cfcEncodedRuleBO,insertPO);
                    //初始化流水号配置表
                    insertPO.setId(Sequence.getInstance().nextId());
                    insertPO.setEncodedSerialPrefix(cfcEncodedRuleBO.getEncodedSerialPrefix());
                    insertPO.setEncodedSerialDigit(cfcEncodedRuleBO.getEncodedSerialDigit());
                    insertPO.setEffFlag("1");
                    insertPO.setEffType(cfcEncodedRuleBO.getEffType());
                    // 计算当前生效日期
                    insertPO.setEffDate(composeEffDate(insertPO));
                    insertPO.setRelType(cfcEncodedRuleBO.getRelType());
                    insertPO.setRelId(cfcEncodedRuleBO.getRelId());
                    CfcEncodedSerialPO restartPO = null;
                    int currentValidNum = 0;
                    //关系ID相同的原有序列置为失效
                    if(!CollectionUtils.isEmpty(cfcEncodedSerialPOS)){
                        for (CfcEncodedSerialPO itemPO : cfcEncodedSerialPOS) {
                            int operateFlag = 0;
                            // Retires a local config when both it and the changed rule lack a
                            // relId, or when both relIds are equal; operateFlag records whether
                            // this row was retired.
                            if (StringUtils.isBlank(itemPO.getRelId()) && StringUtils.isBlank(insertPO.getRelId()) ) {
                                 operateFlag = cfcEncodedSerialMapper.updateInvalid(itemPO.getId());
                            }
                            if (!StringUtils.isBlank(itemPO.getRelId()) && itemPO.getRelId().equals(insertPO.getRelId()) ) {
                                 operateFlag = cfcEncodedSerialMapper.updateInvalid(itemPO.getId());
                            }
                            String effDate = composeEffDate(itemPO);
                            // Counts configs still inside their effective period. Only such a
                            // config, when it was retired and the event's restartFlag is "1",
                            // becomes the source whose counter is continued.
                            if (effDate != null && ("".equals(effDate) || effDate.equals(itemPO.getEffDate()))) {
                                if ("1".equals(jsonObject.getString("restartFlag")) && operateFlag > 0) {
                                    restartPO = itemPO;
                                }
                                currentValidNum ++;
                            }
                            LOGGER.info("编码变更     updateInvalid : {}",operateFlag);
                        }
                    }
                    // The new config is inserted only when at least one current config existed.
                    // Otherwise nothing is added here, and getSerial later falls back to the
                    // config center.
                    if (currentValidNum > 0) {
                        int operateFlag = cfcEncodedSerialMapper.insert(insertPO);
                        LOGGER.info("编码变更     insert : {}",operateFlag);
                        cfcEncodedSerialPOS.add(insertPO);
                        map.put(cfcEncodedRuleBO.getEncodedRuleCode(), cfcEncodedSerialPOS);
                        //延续原序列的流水值
                        if (restartPO != null) {
                            CfcEncodedSerialGeneratePO esgParam = new CfcEncodedSerialGeneratePO();
                            esgParam.setSerialId(restartPO.getId());
                            List<CfcEncodedSerialGeneratePO> esgList = cfcEncodedSerialGenerateMapper.getList(esgParam);
                            // The counter is continued only when the retired config has exactly
                            // one counter row; with several prefixes it is unclear which to carry
                            // over, so none is.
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
     * 根据生效类型，取当前的生效日期
     */
    private String composeEffDate(CfcEncodedSerialPO cfcEncodedSerialPO) {
        // Returns "none" for configs that never expire, the current date, year, month or day
        // string for the dated types, and null for any other type.
        if ("none".equals(cfcEncodedSerialPO.getEffType())) {
            return "none";
        } else if ("date".equals(cfcEncodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            return df.format(LocalDateTime.now());
        } else if ("year".equals(cfcEncodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy");
            return df.format(LocalDateTime.now());
        } else if ("mouth".equals(cfcEncodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("MM");
            return df.format(LocalDateTime.now());
        } else if ("day".equals(cfcEncodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("dd");
            return df.format(LocalDateTime.now());
        }
        return null;
    }

    /**
     * 全量查询配置中心的编码规则，转换为序列对象
     */
    private List<CfcEncodedSerialPO> getAllEncodedSerialPO(CfcEncodedSerialPO esPO) {
        // Queries the config center by center and rule code and turns each rule into an unsaved
        // config with a fresh id. Center, code and other fields come from esPO, the rest from the
        // rule. The caller decides which results to insert.
        CfcEncodedRuleSelectCodeAbilityReqBo cfcEncodedRuleSelectCodeAbilityReqBo = new CfcEncodedRuleSelectCodeAbilityReqBo();
        cfcEncodedRuleSelectCodeAbilityReqBo.setCenter(esPO.getCenter());
        cfcEncodedRuleSelectCodeAbilityReqBo.setEncodedRuleCode(esPO.getEncodedRuleCode());
        CfcEncodedRuleSelectCodeAbilityRspBo cfcEncodedRuleSelectCodeAbilityRspBo = cfcEncodedRuleSelectCodeAbilityService.selectEncodedRuleDetail(cfcEncodedRuleSelectCodeAbilityReqBo);
        // Any response code other than "0000" is rethrown with the config center's own code and
        // description.
        if (!"0000".equals(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode())) {
            throw new CfcEncodedPluginBusinessException(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode(), cfcEncodedRuleSelectCodeAbilityRspBo.getRespDesc());
        }

        List<CfcEncodedRuleBO> encodedRuleList = cfcEncodedRuleSelectCodeAbilityRspBo.getEncodedRuleList();
        //通过规则生成流水对象
        List<CfcEncodedSerialPO> addList = new ArrayList<>();
        for (CfcEncodedRuleBO encodedRuleBO : encodedRuleList) {
            CfcEncodedSerialPO insertPO = new CfcEncodedSerialPO();
            BeanUtils.copyProperties(esPO,insertPO);
            //初始化流水号配置表
            insertPO.setId(Sequence.getInstance().nextId());
            insertPO.setEncodedSerialPrefix(encodedRuleBO.getEncodedSerialPrefix());
            insertPO.setEncodedSerialDigit(encodedRuleBO.getEncodedSerialDigit());
            insertPO.setEncodedSerialValue(encodedRuleBO.getEncodedSerialValue());
            insertPO.setEffFlag("1");
            insertPO.setEffType(encodedRuleBO.getEffType());
            insertPO.setEffDate(composeEffDate(insertPO));
            insertPO.setRelType(encodedRuleBO.getRelType());
            insertPO.setRelId(encodedRuleBO.getRelId());
            addList.add(insertPO);
        }
        log.info("===调用配置中心，编码：{}， 编码规则集合：{}", esPO.getEncodedRuleCode(), addList);
        return addList;
    }

    /**
     * 参数校验
     */
    private void validParam(CfcEncodedSerialGetServiceReqBO reqBO) {
        // The request must be non-null and carry a non-blank center and rule code, otherwise it
        // fails with code 8888.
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
