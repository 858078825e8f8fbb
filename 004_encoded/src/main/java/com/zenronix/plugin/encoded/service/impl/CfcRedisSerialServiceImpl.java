/*
 * Hands out serial numbers for an encoding rule, using Redis counters when enabled and a
 * database-backed service otherwise. getSerial validates the request, builds a key from center and
 * rule (plus tenant for tenants other than the HR one) and reads the cached rule. If that rule has
 * a prefix and is dated today, a generate counter is advanced and numbers are formatted from it. A
 * second update counter tracks how far those numbers have been reported, and once the gap reaches
 * the configured threshold a sync message carries the gap. Otherwise the database service issues
 * the numbers, and its current value seeds both counters and the cached rule.
 */
package com.zenronix.plugin.encoded.service.impl;

import com.alibaba.fastjson.JSON;
import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.plugin.encoded.dao.po.CfcEncodedSerialPO;
import com.zenronix.plugin.encoded.exception.CfcEncodedPluginBusinessException;
import com.zenronix.plugin.encoded.service.CfcEncodedRedisSerialSyncService;
import com.zenronix.plugin.encoded.service.CfcEncodedSerialGetService;
import com.zenronix.plugin.encoded.service.CfcRedisSerialService;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedRedisSerialSyncReqBo;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialGetServiceReqBO;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialGetServiceRspBO;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialServiceRspBO;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 从redis获取流水号实现
 */
@Service("redisSerialService")
public class CfcRedisSerialServiceImpl implements CfcRedisSerialService {
    private static final Logger log = LoggerFactory.getLogger(CfcRedisSerialServiceImpl.class);
    public static final String PREFIX = "PKESS";

    public static final String CONNECTOR_UNDERLINE = "_";

    //是否开启redis
    @Value("${encodedSerial.redis.enable:true}")
    private Boolean encodedSerialRedisEnable;
    //更新值
    @Value("${encodedSerial.updateNum:1}")
    private Integer encodedSerialUpdateNum;

    @Autowired
    private CacheClient cacheClient;
    @Autowired
    private CfcEncodedSerialGetService cfcEncodedSerialGetService;
    @Autowired
    private CfcEncodedRedisSerialSyncService cfcEncodedRedisSerialSyncService;

    /**
     * Requests for this tenant, or with no tenant at all, use the tenant-less key and so draw from
     * the same counters.
     */
    @Value("${HR.sysTenantId:305775845729763327}")
    private Long sysTenantIdHR;


    @Override
    public CfcEncodedSerialGetServiceRspBO getSerial(CfcEncodedSerialGetServiceReqBO reqBO) {
        //1.参数校验
        if (reqBO == null) {
            // All four checks throw with code "8888" before any cache or database access.
            throw new CfcEncodedPluginBusinessException("8888", "编码规则为空");
        }
        if (StringUtils.isBlank(reqBO.getCenter())) {
            throw new CfcEncodedPluginBusinessException("8888", "编码规则所属中心为空");
        }
        if (StringUtils.isBlank(reqBO.getEncodedRuleCode())) {
            throw new CfcEncodedPluginBusinessException("8888", "编码规则编码为空");
        }
        if (StringUtils.isBlank(reqBO.getOrgType())) {
            throw new CfcEncodedPluginBusinessException("8888", "编码规则机构类型为空");
        }

        CfcEncodedSerialGetServiceRspBO rspBO = new CfcEncodedSerialGetServiceRspBO();
        //临时存流水编码信息
        CfcEncodedSerialPO cfcEncodedSerialPO = null;
        //编码规则对应key
        String encodedSerialKey = null;
        //当前编码规则redis key
        if (reqBO.getSysTenantId() == null || sysTenantIdHR.equals(reqBO.getSysTenantId()) ) {
            // For center "C" and rule "R" this yields "PKESS_C_R_"; because of the trailing
            // underscore, derived keys below contain a double underscore, e.g. "PKESS_C_R__"
            // followed by the prefix.
            encodedSerialKey = PREFIX + CONNECTOR_UNDERLINE + reqBO.getCenter() + CONNECTOR_UNDERLINE + reqBO.getEncodedRuleCode() + CONNECTOR_UNDERLINE;
        } else {
            encodedSerialKey = PREFIX + CONNECTOR_UNDERLINE + reqBO.getCenter() + CONNECTOR_UNDERLINE + reqBO.getEncodedRuleCode() + CONNECTOR_UNDERLINE + reqBO.getSysTenantId() + CONNECTOR_UNDERLINE;

        }
        //生成值key
        String encodedSerialGenerateKey = null;
        //更新值key
        String encodedSerialGenerateUpdateKey = null;
        //当前生成值
        Integer generateValue = null;

        //当前日期
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // The cached rule is valid only for the day stored in its effDate, so the first call on a
        // new day fails this comparison and falls through to the database.
        String effDate = df.format(LocalDateTime.now());

        if (encodedSerialRedisEnable) {
            Object encodedSerial = cacheClient.get(encodedSerialKey);
            if (encodedSerial != null) {
                cfcEncodedSerialPO = JSON.parseObject((String) encodedSerial, CfcEncodedSerialPO.class);
                //缓存流水符合处理
                //1.日期生命周期
                if (cfcEncodedSerialPO != null && StringUtils.isNotBlank(cfcEncodedSerialPO.getEncodedSerialPrefix()) && effDate.equals(cfcEncodedSerialPO.getEffDate())) {
                    //最终key
                    encodedSerialGenerateKey = encodedSerialKey + CONNECTOR_UNDERLINE + cfcEncodedSerialPO.getEncodedSerialPrefix();
                    //当前生成值
                    generateValue = cacheClient.incrBy(encodedSerialGenerateKey, 0).intValue();
                    //最终key
                    encodedSerialGenerateUpdateKey = encodedSerialKey + CONNECTOR_UNDERLINE + "UPDATE" + CONNECTOR_UNDERLINE + cfcEncodedSerialPO.getEncodedSerialPrefix();
                } else {
                    // A stale or prefixless rule clears every key matching the base key followed
                    // by anything, including the rule entry and both counters, so the database
                    // path below reseeds them from scratch.
                    Set<String> keys = cacheClient.getkeys(encodedSerialKey + "*");
                    if (!CollectionUtils.isEmpty(keys)) {
                        for (String key : keys) {
                            cacheClient.delete(key);
                        }
                    }
                }
            }
        }

        // Both values are set only when the cached branch above succeeded; a disabled cache, a
        // missing rule or a cleared one sends the call to the database instead.
        if (cfcEncodedSerialPO != null && generateValue != null) {
            //生成个数
            Integer num = 1;
            // Null, zero or negative counts fall back to a single number.
            if (reqBO.getNum() != null && reqBO.getNum() > 0) {
                num = reqBO.getNum();
            }
            // Adding num and taking the new value claims the range newNum-num+1 to newNum for this
            // call; e.g. with the counter at 10 and num 3, newNum is 13, covering 11, 12 and 13.
            Long newNum = cacheClient.incrBy(encodedSerialGenerateKey, num);
            //区间值
            Integer lastUpdateNum = cacheClient.incrBy(encodedSerialGenerateUpdateKey, 0).intValue();
            // This is the gap between numbers issued and numbers already reported; continuing the
            // example with the update counter at 10, the gap is 3.
            long serialNumberDifference = newNum - lastUpdateNum;
            // With the default threshold of 1, every call that issues a number reports it; larger
            // values batch several calls into one report.
            if (serialNumberDifference >= encodedSerialUpdateNum) {
                // Adding the gap brings the update counter up to newNum as read here, so the next
                // call does not report the same numbers again.
                cacheClient.incrBy(encodedSerialGenerateUpdateKey, serialNumberDifference);

                CfcEncodedRedisSerialSyncReqBo redisSerialSyncReqBo = new CfcEncodedRedisSerialSyncReqBo();
                redisSerialSyncReqBo.setCenter(cfcEncodedSerialPO.getCenter());
                redisSerialSyncReqBo.setSerialId(cfcEncodedSerialPO.getId());
                redisSerialSyncReqBo.setGeneratePrefix(cfcEncodedSerialPO.getEncodedSerialPrefix());
                redisSerialSyncReqBo.setSerialNumberDifference(serialNumberDifference);
                redisSerialSyncReqBo.setSysTenantId(reqBO.getSysTenantId());
                // The message carries the rule id, prefix, tenant and gap for the receiver to
                // apply to the persisted value.
                cfcEncodedRedisSerialSyncService.sendEncodedRedisSerialSyncMsg(redisSerialSyncReqBo);
            }
            List<String> serialNoList = new ArrayList<>(num);
            // Counting i down from num-1 to 0 emits the range in ascending order: for newNum 13
            // and num 3 this gives 11, 12, 13.
            for (int i = num - 1; i >= 0; i--) {
                //正常流程
                String generatePrefix = cfcEncodedSerialPO.getEncodedSerialPrefix();
                //请求参数json 不等于空 替换流水号中占位符
                if (reqBO.getReplaceJson() != null) {
                    // Each ${key} placeholder in the prefix is replaced by the value's string
                    // form; quoteReplacement keeps any $ or backslash in the value literal.
                    for (Map.Entry<String, Object> itemJson : reqBO.getReplaceJson().entrySet()) {
                        String itemJsonKey = "\\$\\{" + itemJson.getKey() + "}";
                        generatePrefix = generatePrefix.replaceAll(itemJsonKey, Matcher.quoteReplacement(itemJson.getValue().toString()));
                    }
                }
                // The digit count builds a zero-padded format, so with 5 digits the value 11
                // becomes "00011" appended to the prefix.
                String serialNo = generatePrefix + String.format("%0" + cfcEncodedSerialPO.getEncodedSerialDigit() + "d", newNum - i);
                serialNoList.add(serialNo);
            }
            rspBO.setSerialNoList(serialNoList);
            return rspBO;
        } else {
            //编码与当前值不存在情况 通过查询db获取相关信息
            CfcEncodedSerialServiceRspBO cfcEncodedSerialServiceRspBO = cfcEncodedSerialGetService.getSerial(reqBO);
            // On this path the database service both issues the numbers and returns the rule
            // together with its current generate value.
            cfcEncodedSerialPO = cfcEncodedSerialServiceRspBO.getCfcEncodedSerialPO();
            //当前生成值
            generateValue = cfcEncodedSerialServiceRspBO.getCfcEncodedSerialGeneratePO().getGenerateValue();
            // With Redis disabled, every call takes this database path and nothing is cached.
            if (encodedSerialRedisEnable) {
                //最终key
                encodedSerialGenerateKey = encodedSerialKey + CONNECTOR_UNDERLINE + cfcEncodedSerialPO.getEncodedSerialPrefix();
                // Setting in one step makes the counter equal generateValue instead of adding it
                // to a leftover value.
                cacheClient.set(encodedSerialGenerateKey, generateValue);

                //最终key
                encodedSerialGenerateUpdateKey = encodedSerialKey + CONNECTOR_UNDERLINE + "UPDATE" + CONNECTOR_UNDERLINE + cfcEncodedSerialPO.getEncodedSerialPrefix();
                //编码与值进行存储
                // Both counters start equal, so the next difference counts only values issued
                // after this reload.
                cacheClient.set(encodedSerialGenerateUpdateKey, generateValue);
                // The rule is cached last, so no Redis call counts before both keys are seeded.
                cacheClient.set(encodedSerialKey, JSON.toJSONString(cfcEncodedSerialPO));
            }
            // The database-issued list is returned as is; no placeholder replacement or padding is
            // applied here.
            rspBO.setSerialNoList(cfcEncodedSerialServiceRspBO.getSerialNoList());
            return rspBO;
        }
    }
}
