/*
 * Issues serial numbers for an encoding rule identified by center, rule code and org type. With
 * Redis caching on, each rule keeps three cache entries: the serial definition as JSON, a running
 * counter keyed by the prefix, and the counter value last written to the database. A missing or
 * stale cache entry sends the call to CfcEncodedSerialGetService, whose result seeds the cache and
 * is returned as is. Otherwise the counter is incremented in cache and written back to the
 * database only after it has moved far enough. Each serial number is the prefix, with its ${key}
 * placeholders filled in, followed by the zero-padded counter.
 */
package com.zenronix.plugin.encoded.service.impl;

import com.alibaba.fastjson.JSON;
import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.plugin.encoded.dao.CfcEncodedSerialGenerateMapper;
import com.zenronix.plugin.encoded.dao.po.CfcEncodedSerialGeneratePO;
import com.zenronix.plugin.encoded.dao.po.CfcEncodedSerialPO;
import com.zenronix.plugin.encoded.exception.CfcEncodedPluginBusinessException;
import com.zenronix.plugin.encoded.service.CfcEncodedSerialGetService;
import com.zenronix.plugin.encoded.service.CfcRedisSerialService;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialGetServiceReqBO;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialGetServiceRspBO;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialServiceRspBO;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("redisSerialService")
public class CfcRedisSerialServiceImpl implements CfcRedisSerialService {
    private static final Logger log = LoggerFactory.getLogger(CfcRedisSerialServiceImpl.class);

    /**
     * When false, cfcEncodedSerialPO stays null, so every call falls through to the delegated
     * service and the cache is never read or written.
     */
    @Value("${encodedSerial.redis.enable:true}")
    private Boolean encodedSerialRedisEnable;

    /**
     * Number of serials that may be issued from cache before the database counter is brought up to
     * date; defaults to 1000.
     */
    @Value("${encodedSerial.updateNum:1000}")
    private Integer encodedSerialUpdateNum;

    /**
     * Cache keys take the form PREFIX_center_ruleCode_orgType, for example PKESS_C1_R1_O1.
     */
    public static final String PREFIX = "PKESS";

    public static final String CONNECTOR_UNDERLINE = "_";

    @Autowired
    private CacheClient cacheClient;

    @Autowired
    private CfcEncodedSerialGetService cfcEncodedSerialGetService;
    @Autowired
    private CfcEncodedSerialGenerateMapper cfcEncodedSerialGenerateMapper;
    @Override
    public CfcEncodedSerialGetServiceRspBO getSerial(CfcEncodedSerialGetServiceReqBO reqBO) {
        // All four identifying fields are required; each failure throws with code 8888.
        if (reqBO == null) {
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

        CfcEncodedSerialPO cfcEncodedSerialPO = null;
        String encodedSerialKey = null;
        String encodedSerialGenerateKey = null;
        String encodedSerialGenerateUpdateKey = null;
        Integer generateValue = null;
        // The date is today's date in the system default zone, formatted as yyyy-MM-dd. A cached
        // definition whose effDate differs is ignored, so the first call on a new day reloads
        // through the delegated service.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String effDate = df.format(LocalDateTime.now());
        // 编码是否开启redis缓存
        if (encodedSerialRedisEnable) {
            encodedSerialKey = PREFIX + CONNECTOR_UNDERLINE + reqBO.getCenter() + CONNECTOR_UNDERLINE + reqBO.getEncodedRuleCode() + CONNECTOR_UNDERLINE + reqBO.getOrgType();
            Object encodedSerial = cacheClient.get(encodedSerialKey);
            if (encodedSerial != null) {
                cfcEncodedSerialPO = JSON.parseObject((String) encodedSerial, CfcEncodedSerialPO.class);
                // The prefix must be present because both counter keys are built from it.
                if (cfcEncodedSerialPO != null && StringUtils.isNotBlank(cfcEncodedSerialPO.getEncodedSerialPrefix())) {
                    // 生效日期相同
                    if (effDate.equals(cfcEncodedSerialPO.getEffDate())) {
                        encodedSerialGenerateKey = encodedSerialKey + CONNECTOR_UNDERLINE + cfcEncodedSerialPO.getEncodedSerialPrefix();
                        generateValue = ((Integer) cacheClient.get(encodedSerialGenerateKey));
                        // Holds the counter value last persisted, for example
                        // PKESS_C1_R1_O1_UPDATE_AB.
                        encodedSerialGenerateUpdateKey = encodedSerialKey + CONNECTOR_UNDERLINE + "UPDATE" + CONNECTOR_UNDERLINE + cfcEncodedSerialPO.getEncodedSerialPrefix();
                    }
                }
            }
        }
        // Reached when caching is off, the definition is missing, blank-prefixed or from another
        // day, or the counter key is absent.
        if (cfcEncodedSerialPO == null || generateValue == null) {
            CfcEncodedSerialServiceRspBO cfcEncodedSerialServiceRspBO = cfcEncodedSerialGetService.getSerial(reqBO);
            cfcEncodedSerialPO = cfcEncodedSerialServiceRspBO.getCfcEncodedSerialPO();
            generateValue = cfcEncodedSerialServiceRspBO.getCfcEncodedSerialGeneratePO().getGenerateValue();
            if (encodedSerialRedisEnable) {
                // Keys are rebuilt from the returned definition rather than from the request.
                encodedSerialKey = PREFIX + CONNECTOR_UNDERLINE + cfcEncodedSerialPO.getCenter() + CONNECTOR_UNDERLINE + cfcEncodedSerialPO.getEncodedRuleCode() + CONNECTOR_UNDERLINE + cfcEncodedSerialPO.getOrgType();
                cacheClient.set(encodedSerialKey, JSON.toJSONString(cfcEncodedSerialPO));
                encodedSerialGenerateKey = encodedSerialKey + CONNECTOR_UNDERLINE + cfcEncodedSerialPO.getEncodedSerialPrefix();
                cacheClient.set(encodedSerialGenerateKey, generateValue);
                encodedSerialGenerateUpdateKey = encodedSerialKey + CONNECTOR_UNDERLINE + "UPDATE" + CONNECTOR_UNDERLINE + cfcEncodedSerialPO.getEncodedSerialPrefix();
                // The counter and the last-persisted mark start out equal, so the unsaved gap
                // begins at zero.
                cacheClient.set(encodedSerialGenerateUpdateKey, generateValue);
            }
            // The delegated service's list is returned unchanged; the num handling below is not
            // applied on this path.
            rspBO.setSerialNoList(cfcEncodedSerialServiceRspBO.getSerialNoList());
            return rspBO;
        }
        // 生效日期相同
        Integer num = 1;
        // A null, zero or negative num falls back to a single serial.
        if (reqBO.getNum() != null && reqBO.getNum() > 0) {
            num = reqBO.getNum();
        }
        // incrBy reserves the whole batch in one step, and newNum is its highest value. For
        // example, a counter of 41 with num 3 gives newNum 44, which reserves 42, 43 and 44.
        Long newNum = cacheClient.incrBy(encodedSerialGenerateKey, num);
        Integer lastUpdateNum = (Integer) cacheClient.get(encodedSerialGenerateUpdateKey);
        // With lastUpdateNum 40 and an updateNum of 1000, the database is written only once newNum
        // exceeds 1040.
        if ((newNum - lastUpdateNum) > encodedSerialUpdateNum) {
            CfcEncodedSerialGeneratePO selectCfcEncodedSerialGeneratePO = new CfcEncodedSerialGeneratePO();
            selectCfcEncodedSerialGeneratePO.setSerialId(cfcEncodedSerialPO.getId());
            selectCfcEncodedSerialGeneratePO.setGeneratePrefix(cfcEncodedSerialPO.getEncodedSerialPrefix());
            // The generate row is matched by serial id and prefix, and the first row found is the
            // one updated.
            List<CfcEncodedSerialGeneratePO> encodedSerialGenerateResult = cfcEncodedSerialGenerateMapper.getList(selectCfcEncodedSerialGeneratePO);
            if (encodedSerialGenerateResult == null || encodedSerialGenerateResult.size() <= 0) {
                throw new CfcEncodedPluginBusinessException("8888", "流水号不存在");
            }
            // 更新流水号最新值：加上自上次入库以来发出的个数
            int updateFlag = cfcEncodedSerialGenerateMapper.updateGenerateValue(encodedSerialGenerateResult.get(0).getId(), Math.toIntExact(newNum - lastUpdateNum));
            if (updateFlag < 1) {
                throw new CfcEncodedPluginBusinessException("8888", "尝试更新流水号失败");
            }
            // Records newNum as the new persisted mark, so the next gap is measured from it.
            cacheClient.set(encodedSerialGenerateUpdateKey, newNum.intValue());
        }

        List<String> serialNoList = new ArrayList<>();
        // Counting i down from num-1 gives ascending numbers newNum-num+1 through newNum. With
        // newNum 44 and num 3, that is 42, 43 and 44.
        for (int i = num - 1; i >= 0; i--) {
            // The prefix is re-read on each pass so that placeholder replacement always starts
            // from the template.
            String generatePrefix = cfcEncodedSerialPO.getEncodedSerialPrefix();
            // 替换条件
            if (reqBO.getReplaceJson() != null) {
                for (Map.Entry<String, Object> itemJson : reqBO.getReplaceJson().entrySet()) {
                    // Each ${key} placeholder in the prefix is escaped for the regex and replaced
                    // with its value, taken literally.
                    String itemJsonKey = "\\$\\{" + itemJson.getKey() + "\\}";
                    generatePrefix = generatePrefix.replaceAll(itemJsonKey, Matcher.quoteReplacement(itemJson.getValue().toString()));
                }
            }
            // The pad width comes from the rule's digit count: with 6 digits, 42 becomes 000042. A
            // value wider than the digit count is printed in full, not cut.
            String serialNo = generatePrefix + String.format("%0" + cfcEncodedSerialPO.getEncodedSerialDigit() + "d", newNum - i);
            serialNoList.add(serialNo);
        }
        rspBO.setSerialNoList(serialNoList);
        return rspBO;
    }
}
