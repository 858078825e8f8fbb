/*
 * Hands out serial numbers for an encoding rule, keeping a running counter in the cache and
 * falling back to the serial service when no usable cached rule exists. getSerial first reads the
 * cached rule JSON; when its prefix is set and its effDate still equals composeEffDate, it
 * increments the cache counter and formats the numbers itself. Otherwise it asks
 * cfcEncodedSerialGetService for the numbers, seeds the counter, the last-synced mark and the rule
 * in the cache, and returns that service's list. When the counter has moved at least
 * encodedSerialUpdateNum past the mark, the gap is sent through the sync service.
 */
package com.zenronix.plugin.encoded.service.impl;

import com.alibaba.fastjson.JSON;
import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.plugin.encoded.constant.CfcEncodedPluginRspConstant;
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
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @className CfcRedisSerialServiceImpl
 * @description 通过redis获取流水号
 */
@Service("redisSerialService")
public class CfcRedisSerialServiceImpl implements CfcRedisSerialService {
    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(CfcRedisSerialServiceImpl.class);
    /**
     * redis key 前缀
     */
    public static final String PREFIX = "PKESS";
    /**
     * 链接符
     */
    public static final String CONNECTOR_UNDERLINE = "_";
    /**
     * 是否启用redis生成流水号
     */
    @Value("${encodedSerial.redis.enable:true}")
    private Boolean encodedSerialRedisEnable;
    /**
     * encodedSerialUpdateNum 每累加encodedSerialUpdateNum次更新一次数据库表
     */
    @Value("${encodedSerial.updateNum:1}")
    private Integer encodedSerialUpdateNum;
    /**
     * Holds three keys per rule, all built in getSerial: the cached rule JSON, the running counter
     * and the last-synced mark.
     */
    @Autowired
    private CacheClient cacheClient;
    @Autowired
    private CfcEncodedSerialGetService cfcEncodedSerialGetService;
    /**
     * Receives how far the cache counter has advanced since the last sync, together with the
     * rule's center, serial id and prefix.
     */
    @Autowired
    private CfcEncodedRedisSerialSyncService cfcEncodedRedisSerialSyncService;

    /**
     * 获取流水号
     *
     * @param cfcEncodedSerialGetServiceReqBo 参数
     * @return 响应
     */
    @Override
    public CfcEncodedSerialGetServiceRspBO getSerial(final CfcEncodedSerialGetServiceReqBO cfcEncodedSerialGetServiceReqBo) {
        // orgType is required here even though it takes no part in any cache key built below.
        if (cfcEncodedSerialGetServiceReqBo == null) {
            throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "编码规则为空");
        }
        if (StringUtils.isBlank(cfcEncodedSerialGetServiceReqBo.getCenter())) {
            throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "编码规则所属中心为空");
        }
        if (StringUtils.isBlank(cfcEncodedSerialGetServiceReqBo.getEncodedRuleCode())) {
            throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "编码规则编码为空");
        }
        if (StringUtils.isBlank(cfcEncodedSerialGetServiceReqBo.getOrgType())) {
            throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "编码规则机构类型为空");
        }

        CfcEncodedSerialGetServiceRspBO cfcEncodedSerialGetServiceRspBO = new CfcEncodedSerialGetServiceRspBO();
        CfcEncodedSerialPO cfcEncodedSerialPO = null;
        StringBuilder encodedSerialKeyBufferString = new StringBuilder();
        // Base key for the rule, ending in the connector; center A and rule code R give
        // PKESS_A_R_. The counter and mark keys both start with it, which the wildcard delete
        // relies on.
        encodedSerialKeyBufferString.append(PREFIX).append(CONNECTOR_UNDERLINE)
                .append(cfcEncodedSerialGetServiceReqBo.getCenter()).append(CONNECTOR_UNDERLINE)
                .append(cfcEncodedSerialGetServiceReqBo.getEncodedRuleCode())
                .append(CONNECTOR_UNDERLINE);
        String encodedSerialKey = encodedSerialKeyBufferString.toString();
        StringBuilder encodedSerialGenerateKeyBufferString = new StringBuilder();
        String encodedSerialGenerateKey = null;
        StringBuilder encodedSerialGenerateUpdateKeyBufferString = new StringBuilder();
        String encodedSerialGenerateUpdateKey = null;
        Integer generateValue = null;
        // With the cache disabled, cfcEncodedSerialPO and generateValue stay null and the request
        // goes straight to the serial service.
        if (encodedSerialRedisEnable) {
            Object encodedSerial = cacheClient.get(encodedSerialKey);
            log.debug("redis编码：{}", JSON.toJSONString(encodedSerial));
            if (encodedSerial != null) {
                // Expects the JSON string written at the end of this method.
                cfcEncodedSerialPO = JSON.parseObject((String) encodedSerial, CfcEncodedSerialPO.class);
                String effDate = "null";
                if (cfcEncodedSerialPO != null) {
                    // The cached rule is reused only while its stored effDate equals the current
                    // period stamp; a date rule written on an earlier day fails the check below.
                    effDate = composeEffDate(cfcEncodedSerialPO.getEffType());
                }
                if (cfcEncodedSerialPO != null
                        && StringUtils.isNotBlank(cfcEncodedSerialPO.getEncodedSerialPrefix())
                        && effDate.equals(cfcEncodedSerialPO.getEffDate())) {
                    // Base key plus connector plus prefix puts two underscores in a row: prefix P
                    // gives PKESS_A_R__P.
                    encodedSerialGenerateKeyBufferString.append(encodedSerialKey)
                            .append(CONNECTOR_UNDERLINE)
                            .append(cfcEncodedSerialPO.getEncodedSerialPrefix());
                    encodedSerialGenerateKey = encodedSerialGenerateKeyBufferString.toString();
                    // Adding zero reads the counter back as a number without changing it.
                    generateValue = cacheClient.incrBy(encodedSerialGenerateKey, 0L).intValue();

                    // Last-synced mark for the same prefix, e.g. PKESS_A_R__UPDATE_P.
                    encodedSerialGenerateUpdateKeyBufferString.append(encodedSerialKey)
                            .append(CONNECTOR_UNDERLINE)
                            .append("UPDATE")
                            .append(CONNECTOR_UNDERLINE)
                            .append(cfcEncodedSerialPO.getEncodedSerialPrefix());
                    encodedSerialGenerateUpdateKey = encodedSerialGenerateUpdateKeyBufferString.toString();
                    log.debug("编码生成key：{}", JSON.toJSONString(encodedSerialGenerateKey));
                    log.debug("编码生成修改key：{}", JSON.toJSONString(encodedSerialGenerateUpdateKey));
                } else {
                    // A stale or unusable rule removes the rule key, counter and mark together by
                    // prefix, so the service fallback reseeds all three.
                    Set<String> keys = cacheClient.getkeys(encodedSerialKey + "*");
                    if (!CollectionUtils.isEmpty(keys)) {
                        for (String key : keys) {
                            cacheClient.delete(key);
                        }
                    }
                }
            }
        }
        log.debug("编码生成po：{}", JSON.toJSONString(cfcEncodedSerialPO));
        if (cfcEncodedSerialPO != null
                && generateValue != null) {
            // A missing, zero or negative num means one serial.
            Integer num = 1;
            if (cfcEncodedSerialGetServiceReqBo.getNum() != null
                    && cfcEncodedSerialGetServiceReqBo.getNum() > 0) {
                num = cfcEncodedSerialGetServiceReqBo.getNum();
            }
            // Reserves the whole block in one increment and newNum is its last number: from 10
            // with num 3, newNum is 13 and the block is 11 to 13.
            Long newNum = cacheClient.incrBy(encodedSerialGenerateKey, num);
            Integer lastUpdateNum = cacheClient.incrBy(encodedSerialGenerateUpdateKey, 0L).intValue();
            long serialNumberDifference = newNum - lastUpdateNum;
            //redis 数据累加到 encodedSerialUpdateNum 次时，同步数据到数据库
            if (serialNumberDifference >= encodedSerialUpdateNum) {
                // Moves the mark up to newNum, so the next gap counts from here. With updateNum 5,
                // mark 10 and counter 13 nothing is sent; a later counter of 16 gives a gap of 6,
                // the mark becomes 16 and 6 is sent.
                cacheClient.incrBy(encodedSerialGenerateUpdateKey, serialNumberDifference);
                CfcEncodedRedisSerialSyncReqBo cfcEncodedRedisSerialSyncReqBo = new CfcEncodedRedisSerialSyncReqBo();
                cfcEncodedRedisSerialSyncReqBo.setCenter(cfcEncodedSerialPO.getCenter());
                cfcEncodedRedisSerialSyncReqBo.setSerialId(cfcEncodedSerialPO.getId());
                cfcEncodedRedisSerialSyncReqBo.setGeneratePrefix(cfcEncodedSerialPO.getEncodedSerialPrefix());
                cfcEncodedRedisSerialSyncReqBo.setSerialNumberDifference(serialNumberDifference);
                log.info("redisSerialSyncReqBo:" + JSON.toJSONString(cfcEncodedRedisSerialSyncReqBo));
                cfcEncodedRedisSerialSyncService.sendEncodedRedisSerialSyncMsg(cfcEncodedRedisSerialSyncReqBo);
            }
            List<String> serialNoList = new ArrayList<>(num);
            // Counting i down makes the list ascending: newNum 13 and num 3 give 11, 12, 13. The
            // prefix is rebuilt for each number from the rule's raw prefix.
            for (int i = num - 1; i >= 0; i--) {
                String generatePrefix = cfcEncodedSerialPO.getEncodedSerialPrefix();
                // When replaceJson is set, it wins over replaceValue. Each ${key} is replaced by
                // name with the value taken literally, and the key text becomes part of a regex.
                if (cfcEncodedSerialGetServiceReqBo.getReplaceJson() != null) {
                    for (Map.Entry<String, Object> itemJson : cfcEncodedSerialGetServiceReqBo.getReplaceJson().entrySet()) {
                        String itemJsonKey = "\\$\\{" + itemJson.getKey() + "}";
                        generatePrefix = generatePrefix.replaceAll(itemJsonKey, Matcher.quoteReplacement(itemJson.getValue().toString()));
                    }
                } else if (!CollectionUtils.isEmpty(cfcEncodedSerialGetServiceReqBo.getReplaceValue())) {
                    // 实例化Pattern
                    String sp = "\\$\\{\\w+}";
                    Pattern p = Pattern.compile(sp);
                    // 实例化Matcher
                    Matcher m = p.matcher(generatePrefix);
                    StringBuffer sb = new StringBuffer();
                    int j = 0;
                    while (m.find()) {
                        // Placeholders are filled in order of appearance; once the list runs out,
                        // any remaining ${...} stay as they are, because appendTail copies the
                        // rest unchanged.
                        if (j < cfcEncodedSerialGetServiceReqBo.getReplaceValue().size()) {
                            m.appendReplacement(sb, Matcher.quoteReplacement(cfcEncodedSerialGetServiceReqBo.getReplaceValue().get(j++)));
                        }
                    }
                    m.appendTail(sb);
                    generatePrefix = sb.toString();
                }
                // Zero-pads to getEncodedSerialDigit places: 5 digits and 12 give 00012; a number
                // with more digits is printed in full.
                String serialNo = generatePrefix + String.format("%0" + cfcEncodedSerialPO.getEncodedSerialDigit() + "d", newNum - i);
                serialNoList.add(serialNo);
            }
            cfcEncodedSerialGetServiceRspBO.setSerialNoList(serialNoList);
            return cfcEncodedSerialGetServiceRspBO;
        }
        // Reached when the cache is disabled, holds no rule, or held a stale rule that was just
        // cleared; the service supplies both the numbers and the value to seed the counter with.
        CfcEncodedSerialServiceRspBO cfcEncodedSerialServiceRspBO = cfcEncodedSerialGetService.getSerial(cfcEncodedSerialGetServiceReqBo);
        cfcEncodedSerialPO = cfcEncodedSerialServiceRspBO.getCfcEncodedSerialPO();
        generateValue = cfcEncodedSerialServiceRspBO.getCfcEncodedSerialGeneratePO().getGenerateValue();
        if (encodedSerialRedisEnable) {
            encodedSerialGenerateKeyBufferString.append(encodedSerialKey)
                    .append(CONNECTOR_UNDERLINE)
                    .append(cfcEncodedSerialPO.getEncodedSerialPrefix());
            encodedSerialGenerateKey = encodedSerialGenerateKeyBufferString.toString();
            // The counter is set in one step to generateValue exactly, instead of adding to a
            // leftover value.
            cacheClient.set(encodedSerialGenerateKey, generateValue);

            encodedSerialGenerateUpdateKeyBufferString.append(encodedSerialKey)
                    .append(CONNECTOR_UNDERLINE)
                    .append("UPDATE")
                    .append(CONNECTOR_UNDERLINE)
                    .append(cfcEncodedSerialPO.getEncodedSerialPrefix());
            encodedSerialGenerateUpdateKey = encodedSerialGenerateUpdateKeyBufferString.toString();
            // The mark starts equal to the counter, so the next cache call measures its gap from
            // this point.
            cacheClient.set(encodedSerialGenerateUpdateKey, generateValue);
            // The rule is cached last, so no Redis call counts before both keys are seeded.
            cacheClient.set(encodedSerialKey, JSON.toJSONString(cfcEncodedSerialPO));
        }

        cfcEncodedSerialGetServiceRspBO.setSerialNoList(cfcEncodedSerialServiceRspBO.getSerialNoList());
        return cfcEncodedSerialGetServiceRspBO;
    }

    /**
     * Builds the current period stamp for an effType: none gives none, date gives yyyy-MM-dd, year
     * four digits, shotYear the last two digits of the year, month and day two digits each, and
     * any other value the text null. A change in the stamp is what invalidates a cached rule.
     */
    private String composeEffDate(final String effType) {
        if ("none".equals(effType)) {
            return "none";
        } else if ("date".equals(effType)) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            return df.format(LocalDateTime.now());
        } else if ("year".equals(effType)) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy");
            return df.format(LocalDateTime.now());
        } else if ("shotYear".equals(effType)) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy");
            String year = df.format(LocalDateTime.now());
            return year.substring(year.length() - 2);
        } else if ("month".equals(effType)) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("MM");
            return df.format(LocalDateTime.now());
        } else if ("day".equals(effType)) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("dd");
            return df.format(LocalDateTime.now());
        }
        return "null";
    }
}
