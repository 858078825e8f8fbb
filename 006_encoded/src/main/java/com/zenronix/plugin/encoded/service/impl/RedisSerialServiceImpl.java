/*
 * Hands out formatted serial numbers for a rule, using the cache as the live counter and the
 * database as a periodically updated backing store. getSerial validates the request, then looks up
 * a cached serial record keyed by center, rule code and org type, and the counter keyed
 * additionally by the serial prefix. On a miss, or when the cached record's effDate is not today's
 * date, it takes the numbers from EncodedSerialGetService and reseeds the cache with the serial,
 * the counter and a marker of the last value written to the database. On a hit it increments the
 * cached counter, formats the numbers itself and writes the accumulated growth to the database
 * once it passes encodedSerialUpdateNum.
 */
package com.zenronix.plugin.encoded.service.impl;

import com.alibaba.fastjson.JSON;
import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.plugin.encoded.dao.EncodedSerialGenerateMapper;
import com.zenronix.plugin.encoded.exception.EncodedPluginBusinessException;
import com.zenronix.plugin.encoded.po.EncodedSerialGeneratePO;
import com.zenronix.plugin.encoded.po.EncodedSerialPO;
import com.zenronix.plugin.encoded.service.EncodedSerialGetService;
import com.zenronix.plugin.encoded.service.RedisSerialService;
import com.zenronix.plugin.encoded.service.bo.EncodedSerialGetServiceReqBO;
import com.zenronix.plugin.encoded.service.bo.EncodedSerialGetServiceRspBO;
import com.zenronix.plugin.encoded.service.bo.EncodedSerialServiceRspBO;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 编码流水redis缓存实现
 */
@Service("redisSerialService")
public class RedisSerialServiceImpl implements RedisSerialService {
    private final static Logger log = LoggerFactory.getLogger(RedisSerialServiceImpl.class);

    /**
     * redis缓存开关
     */
    @Value("${encodedSerial.redis.enable:true}")
    private Boolean encodedSerialRedisEnable;

    /**
     * 更新流水间隔数
     */
    @Value("${encodedSerial.updateNum:1000}")
    private Integer encodedSerialUpdateNum;

    /**
     * Keys are PKESS_center_rule_orgType for the serial JSON, that key plus _prefix for the
     * counter, and plus _UPDATE_prefix for the last value written to the database.
     */
    public static final String PREFIX = "PKESS";
    public static final String CONNECTOR_UNDERLINE = "_";

    @Autowired
    private CacheClient cacheClient;

    @Autowired
    private EncodedSerialGetService encodedSerialGetService;

    @Autowired
    private EncodedSerialGenerateMapper encodedSerialGenerateMapper;

    @Override
    public EncodedSerialGetServiceRspBO getSerial(EncodedSerialGetServiceReqBO reqBO) {
        // Center, rule code and org type are all required because together they form the cache
        // key.
        if (reqBO == null) {
            throw new EncodedPluginBusinessException("8888", "编码规则为空");
        }
        if (StringUtils.isBlank(reqBO.getCenter())) {
            throw new EncodedPluginBusinessException("8888", "编码规则所属中心为空");
        }
        if (StringUtils.isBlank(reqBO.getEncodedRuleCode())) {
            throw new EncodedPluginBusinessException("8888", "编码规则编码为空");
        }
        if (StringUtils.isBlank(reqBO.getOrgType())) {
            throw new EncodedPluginBusinessException("8888", "编码规则机构类型为空");
        }
        EncodedSerialGetServiceRspBO rspBO = new EncodedSerialGetServiceRspBO();
        EncodedSerialPO encodedSerialPO = null;
        String encodedSerialKey = null;
        String encodedSerialGenerateKey = null;
        String encodedSerialGenerateUpdateKey = null;
        Integer generateValue = null;
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // The cached serial is used only when its effDate equals this yyyy-MM-dd string, so a
        // record stored with "none" or a year-only effDate never matches and always falls back to
        // the service.
        String effDate = df.format(LocalDateTime.now());
        if(encodedSerialRedisEnable) {
            encodedSerialKey = PREFIX + CONNECTOR_UNDERLINE + reqBO.getCenter() + CONNECTOR_UNDERLINE + reqBO.getEncodedRuleCode() + CONNECTOR_UNDERLINE + reqBO.getOrgType();
            Object encodedSerial = cacheClient.get(encodedSerialKey);
            if (encodedSerial != null) {
                encodedSerialPO = JSON.parseObject((String) encodedSerial,EncodedSerialPO.class);
                // A cached record with a blank prefix is treated as a miss.
                if (encodedSerialPO != null && StringUtils.isNotBlank(encodedSerialPO.getEncodedSerialPrefix())) {
                    if (effDate.equals(encodedSerialPO.getEffDate())) {
                        encodedSerialGenerateKey = encodedSerialKey + CONNECTOR_UNDERLINE + encodedSerialPO.getEncodedSerialPrefix();
                        generateValue = (Integer) cacheClient.get(encodedSerialGenerateKey);
                        encodedSerialGenerateUpdateKey = encodedSerialKey + CONNECTOR_UNDERLINE + "UPDATE" + CONNECTOR_UNDERLINE + encodedSerialPO.getEncodedSerialPrefix();
                    }
                }
            }
        }
        //缓存中没有流水或流水值,去查询流水的相关信息
        if (encodedSerialPO == null || generateValue == null) {
            // In this branch the numbers come entirely from the service's response; the cache is
            // only reseeded.
            EncodedSerialServiceRspBO encodedSerialServiceRspBO = encodedSerialGetService.getSerial(reqBO);
            encodedSerialPO = encodedSerialServiceRspBO.getEncodedSerialPO();
            generateValue = encodedSerialServiceRspBO.getEncodedSerialGeneratePO().getGenerateValue();
            if(encodedSerialRedisEnable) {
                //更新流水表缓存，序列化成对象缓存，减少redis命令的使用
                //根据编码中心和编码编码生成流水缓存key，流水表缓存
                encodedSerialKey = PREFIX + CONNECTOR_UNDERLINE + encodedSerialPO.getCenter() + CONNECTOR_UNDERLINE + encodedSerialPO.getEncodedRuleCode() + CONNECTOR_UNDERLINE + encodedSerialPO.getOrgType();
                cacheClient.set(encodedSerialKey, JSON.toJSONString(encodedSerialPO));
                //将流水号写入到缓存,流水值缓存，key拼接编码前缀，原子性保持高效，判断值是否更新，处理更新日志
                encodedSerialGenerateKey = encodedSerialKey + CONNECTOR_UNDERLINE + encodedSerialPO.getEncodedSerialPrefix();
                cacheClient.set(encodedSerialGenerateKey, generateValue);
                //上一次入库的流水值缓存
                encodedSerialGenerateUpdateKey = encodedSerialKey + CONNECTOR_UNDERLINE + "UPDATE" + CONNECTOR_UNDERLINE + encodedSerialPO.getEncodedSerialPrefix();
                // Counter and marker start equal, so the next flush measures only growth after
                // this point.
                cacheClient.set(encodedSerialGenerateUpdateKey, generateValue);
            }
            rspBO.setSerialNoList(encodedSerialServiceRspBO.getSerialNoList());
            return rspBO;
        } else {
            //从缓存中获取
            Integer num = 1;
            // A null or non-positive count falls back to 1.
            if (reqBO.getNum() != null && reqBO.getNum() > 0) {
                num = reqBO.getNum();
            }
            // incrBy returns the counter after adding num, so this call owns the range
            // newNum-num+1 to newNum; for example counter 41 and num 3 give newNum 44 and the
            // numbers 42, 43 and 44.
            Long newNum = cacheClient.incrBy(encodedSerialGenerateKey, num);
            Integer lastUpdateNum = (Integer) cacheClient.get(encodedSerialGenerateUpdateKey);
            //间隔大于一定数量,更新数据
            if (newNum - lastUpdateNum > encodedSerialUpdateNum) {
                EncodedSerialGeneratePO selectEncodedSerialGeneratePO = new EncodedSerialGeneratePO();
                selectEncodedSerialGeneratePO.setSerialId(encodedSerialPO.getId());
                selectEncodedSerialGeneratePO.setGeneratePrefix(encodedSerialPO.getEncodedSerialPrefix());
                // The generate record is looked up by serial id and prefix; its absence or a
                // zero-row update aborts the call.
                List<EncodedSerialGeneratePO> encodedSerialGenerateResult = encodedSerialGenerateMapper.getList(selectEncodedSerialGeneratePO);
                if (encodedSerialGenerateResult == null || encodedSerialGenerateResult.size() <= 0) {
                    throw new EncodedPluginBusinessException("8888", "流水号不存在");
                }
                int updateFlag = encodedSerialGenerateMapper.updateGenerateValue(encodedSerialGenerateResult.get(0).getId(), Math.toIntExact(newNum - lastUpdateNum));
                if (updateFlag < 1) {
                    throw new EncodedPluginBusinessException("8888", "尝试更新流水号失败");
                }
                //更新缓存中上一次入库的流水值
                cacheClient.set(encodedSerialGenerateUpdateKey, newNum.intValue());
            }
            List<String> serialNoList = new ArrayList<>();
            // Counting i down from num-1 to 0 emits the numbers in ascending order.
            for (int i = num - 1; i >= 0; i--) {
                //编码前缀，替换${key}占位符
                String generatePrefix = encodedSerialPO.getEncodedSerialPrefix();
                // Each ${key} placeholder in the prefix is replaced by the string form of its
                // value.
                if (reqBO.getReplaceJson() != null) {
                    for (Map.Entry<String, Object> itemJson : reqBO.getReplaceJson().entrySet()) {
                        // The key and the value are quoted, so both are taken literally.
                        String itemJsonKey = "\\$\\{" + Pattern.quote(itemJson.getKey()) + "\\}";
                        generatePrefix = generatePrefix.replaceAll(itemJsonKey, Matcher.quoteReplacement(itemJson.getValue().toString()));
                    }
                }
                //编码流水，按流水位数补零
                String serialNo = generatePrefix + String.format("%0" + encodedSerialPO.getEncodedSerialDigit() + "d", newNum - i);
                serialNoList.add(serialNo);
            }
            rspBO.setSerialNoList(serialNoList);
        }
        return rspBO;
    }
}
