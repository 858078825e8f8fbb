/*
 * Hands out blocks of serial numbers for a coding rule of a center. getSerial runs the whole path.
 * validParam checks the request, then changeValid applies any rule changes queued in the cache.
 * Next come the effective serial rows: they are read, or created from the remote rule service by
 * saveEncodedSerialPO when none fits the current period. One row is chosen by relId, its prefix
 * placeholders are filled, and the counter row for that serial id and prefix is advanced and
 * formatted. changeValid must run inside the transaction that getSerial opens, because it
 * registers a rollback hook.
 */
package com.zenronix.plugin.encoded.service.impl;

import com.alibaba.boot.hsf.annotation.HSFConsumer;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ohaotian.plugin.cache.CacheClient;
import com.ohaotian.plugin.db.Sequence;
import com.zenronix.cfc.ability.api.CfcEncodedRuleQryDetailAbilityService;
import com.zenronix.cfc.ability.api.CfcEncodedRuleSelectCodeAbilityService;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleBO;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleSelectCodeAbilityReqBo;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleSelectCodeAbilityRspBo;
import com.zenronix.plugin.encoded.dao.EncodedSerialGenerateMapper;
import com.zenronix.plugin.encoded.dao.EncodedSerialMapper;
import com.zenronix.plugin.encoded.exception.EncodedPluginBusinessException;
import com.zenronix.plugin.encoded.po.EncodedSerialGeneratePO;
import com.zenronix.plugin.encoded.po.EncodedSerialPO;
import com.zenronix.plugin.encoded.service.EncodedSerialGetService;
import com.zenronix.plugin.encoded.service.bo.EncodedSerialGetServiceReqBO;
import com.zenronix.plugin.encoded.service.bo.EncodedSerialGetServiceRspBO;
import com.zenronix.plugin.encoded.service.bo.EncodedSerialServiceRspBO;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.CollectionUtils;

@Service("encodedSerialGetService")
public class EncodedSerialGetServiceImpl implements EncodedSerialGetService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EncodedSerialGetServiceImpl.class);
    /**
     * Remote rule service. It is used both to look up one rule by id when applying changes and to
     * list all rules of a center and rule code when creating serial rows.
     */
    @HSFConsumer(serviceVersion = "2.1.0",
            serviceGroup = "UMC_GROUP_DEV")
    private CfcEncodedRuleSelectCodeAbilityService cfcEncodedRuleSelectCodeAbilityService;
    @HSFConsumer(serviceVersion = "2.1.0",
            serviceGroup = "UMC_GROUP_DEV")
    private CfcEncodedRuleQryDetailAbilityService cfcEncodedRuleQryDetailAbilityService;
    @Autowired
    private EncodedSerialMapper encodedSerialMapper;
    @Autowired
    private EncodedSerialGenerateMapper encodedSerialGenerateMapper;
    /**
     * Holds the pending change lists, one JSON array per center, under a key built from
     * CHANGE_ENCODED.
     */
    @Resource
    private CacheClient cacheService;
    /**
     * The center code is appended after an underscore, so center umc reads the key
     * change_encoded_umc.
     */
    private final static String CHANGE_ENCODED = "change_encoded";

    /**
     * Returns only the numbers from getSerial. That call is internal to this bean, so the
     * transaction comes from this method's own annotation.
     */
    @Transactional
    @Override
    public EncodedSerialGetServiceRspBO getEncodedSerial(EncodedSerialGetServiceReqBO reqBO) {
        EncodedSerialGetServiceRspBO rspBO = new EncodedSerialGetServiceRspBO();
        EncodedSerialServiceRspBO encodedSerialServiceRspBO = getSerial(reqBO);
        rspBO.setSerialNoList(encodedSerialServiceRspBO.getSerialNoList());
        return rspBO;
    }

    /**
     * Returns the numbers together with the chosen serial row and the counter row as stored after
     * the update. Changes applied by changeValid and the counter update share one transaction, so
     * an exception anywhere undoes them together.
     */
    @Transactional
    @Override
    public EncodedSerialServiceRspBO getSerial(EncodedSerialGetServiceReqBO reqBO) {
        EncodedSerialServiceRspBO rspBO = new EncodedSerialServiceRspBO();
        //参数校验
        validParam(reqBO);
        //编码变更校验
        Map<Long, Integer> restartMap = changeValid(reqBO);
        //当前是否有可用编码
        EncodedSerialPO esParam = new EncodedSerialPO();
        esParam.setCenter(reqBO.getCenter());
        esParam.setEncodedRuleCode(reqBO.getEncodedRuleCode());
        esParam.setEffFlag("1");
        // Only rows flagged effective are read; whether a row fits the current period is checked
        // in the loop below.
        List<EncodedSerialPO> encodedSerialPOS = encodedSerialMapper.getList(esParam);
        List<EncodedSerialPO> effList = new ArrayList<EncodedSerialPO>();
        List<String> serialNoList = new ArrayList<String>();
        EncodedSerialPO encodedSerialPO = null;
        if (encodedSerialPOS != null && encodedSerialPOS.size() > 0) {
            for (EncodedSerialPO itemPO : encodedSerialPOS) {
                //拼装生效时间
                String effDate = composeEffDate(itemPO);
                // A row counts only if its effect type is known and its stored period still
                // matches now. Type none gives an empty string, which always matches. When the
                // period changes, no row matches, so fresh rows with fresh ids and fresh counters
                // are created below, which restarts numbering per period.
                if (effDate != null && ("".equals(effDate) || effDate.equals(itemPO.getEffDate()))) {
                    effList.add(itemPO);
                }
            }
        }
        // Rows created here are used as they are, without the period check, since their effect
        // dates were just computed.
        if (effList.size() < 1) {
            effList.addAll(saveEncodedSerialPO(esParam));
        }
        // Index of the deepest extended match found so far within the dash-split relId; -1 means
        // none, so a match at any index wins.
        int extendLength = -1;
        for (EncodedSerialPO itemPO : effList) {
            //确定规则
            if (StringUtils.isBlank(reqBO.getRelId())) {
                // Without a request relId, only a row with no relId can be used, and the first
                // such row wins.
                if (!StringUtils.isBlank(itemPO.getRelId())) {
                    continue;
                } else {
                    encodedSerialPO = itemPO;
                    break;
                }
            } else {
                if (StringUtils.isBlank(reqBO.getRelType())) {
                    // A relId given without a relType is matched as type org.
                    reqBO.setRelType("org");
                }
                // A row with no relId is a fallback, kept only if nothing was chosen yet; a later
                // match by relId replaces it.
                if (StringUtils.isBlank(itemPO.getRelId())) {
                    if (encodedSerialPO == null) {
                        encodedSerialPO = itemPO;
                    }
                } else if ("1".equals(reqBO.getExtendFlag())) {
                    //拼接的关联id
                    if (reqBO.getRelId().contains(itemPO.getRelId()) && reqBO.getRelType().equals(itemPO.getRelType())) {
                        // With extendFlag 1 the request relId is a dash-joined path, and the row
                        // whose relId sits deepest wins. For A-B-C with rows A and B of the same
                        // type, A matches at index 0 and B at index 1, so B is chosen. The
                        // contains test only pre-filters; an exact segment must match.
                        String[] ids = reqBO.getRelId().split("-");
                        for (int i = 0; i < ids.length; i++) {
                            if (ids[i].equals(itemPO.getRelId())) {
                                if (i > extendLength) {
                                    extendLength = i;
                                    encodedSerialPO = itemPO;
                                }
                            }
                        }
                    }
                } else {
                    // Otherwise relId and relType must both match exactly, and the first such row
                    // ends the search.
                    if (reqBO.getRelId().equals(itemPO.getRelId()) && reqBO.getRelType().equals(itemPO.getRelType())) {
                        encodedSerialPO = itemPO;
                        break;
                    }
                }
            }
        }

        if (encodedSerialPO == null) {
            throw new EncodedPluginBusinessException("8888", "未获取到关联的编码规则");
        }
        EncodedSerialGeneratePO esgParam = new EncodedSerialGeneratePO();
        String generatePrefix = encodedSerialPO.getEncodedSerialPrefix();
        //替换变量
        if (reqBO.getReplaceJson() != null && reqBO.getReplaceJson().size() > 0) {
            // Named replacement: each ${key} becomes the value's text. Key and value are quoted,
            // so regex characters in either are taken literally; prefix PO${org}- with org=12
            // gives PO12-.
            Iterator<Entry<String, Object>> it = reqBO.getReplaceJson().entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, Object> itemJson = it.next();
                String itemJsonKey = "\\$\\{" + Pattern.quote(itemJson.getKey()) + "\\}";
                generatePrefix = generatePrefix.replaceAll(itemJsonKey, Matcher.quoteReplacement(itemJson.getValue().toString()));
            }
        } else if (!CollectionUtils.isEmpty(reqBO.getReplaceValue())) {
            // Positional replacement: ${word} placeholders take list values in order. When the
            // list is shorter, the extra placeholders are skipped and appendTail copies them
            // unchanged, so A${x}B${y} with [1] gives A1B${y}.
            String sp = "\\$\\{\\w+\\}";
            Pattern p = Pattern.compile(sp);
            Matcher m = p.matcher(generatePrefix);
            StringBuffer sb = new StringBuffer();
            int i = 0;
            while (m.find()) {
                //一定要始终判断是否还有值可替换
                if (i < reqBO.getReplaceValue().size()) {
                    //把替换的值放在Matcher中
                    m.appendReplacement(sb, Matcher.quoteReplacement(reqBO.getReplaceValue().get(i++)));
                }
            }
            m.appendTail(sb);
            generatePrefix = sb.toString();
        }
        esgParam.setSerialId(encodedSerialPO.getId());
        esgParam.setGeneratePrefix(generatePrefix);
        // The counter is keyed by serial row and filled prefix, so each distinct prefix of one
        // rule keeps its own counter.
        List<EncodedSerialGeneratePO> esgList = encodedSerialGenerateMapper.getList(esgParam);
        // num is the block size and defaults to 1.
        Integer num = reqBO.getNum() != null ? reqBO.getNum().intValue() : 1;
        Long esgId = null;
        if (esgList != null && esgList.size() > 0) {
            esgId = esgList.get(0).getId();
            // The existing counter row is updated with num; fewer than one updated row aborts the
            // call.
            int updateFlag = encodedSerialGenerateMapper.updateGenerateValue(esgId, num);
            if (updateFlag < 1) {
                throw new EncodedPluginBusinessException("8888", "更新流水号失败");
            }
        } else {
            // A new counter is stored as num, giving the block 1..num. If changeValid recorded a
            // restart for this serial row, it continues after the old value instead: old value 57
            // and num 2 store 59, so the block is 58..59.
            esgId = Sequence.getInstance().nextId();
            esgParam.setId(esgId);
            if (restartMap.get(encodedSerialPO.getId()) != null) {
                esgParam.setGenerateValue(num.intValue() + restartMap.get(encodedSerialPO.getId()).intValue());
            } else {
                esgParam.setGenerateValue(num);
            }
            int insertFlag = encodedSerialGenerateMapper.insert(esgParam);
            if (insertFlag < 1) {
                throw new EncodedPluginBusinessException("8888", "更新流水号失败");
            }
        }
        // Read back so the numbers use the value stored after the update or insert.
        EncodedSerialGeneratePO esgPO = encodedSerialGenerateMapper.selectByPrimaryKey(esgId);

        // The block ends at the stored value and counts down by i, so numbers come out ascending,
        // zero-padded to EncodedSerialDigit digits. With value 10, num 3, digit 4 and prefix PO,
        // the result is PO0008, PO0009, PO0010.
        for (int i = num.intValue() - 1; i >= 0; i--) {
            String serialNo = esgPO.getGeneratePrefix()
                    + String.format("%0" + encodedSerialPO.getEncodedSerialDigit() + "d", esgPO.getGenerateValue() - i);
            serialNoList.add(serialNo);
        }
        rspBO.setSerialNoList(serialNoList);
        rspBO.setEncodedSerialPO(encodedSerialPO);
        rspBO.setEncodedSerialGeneratePO(esgPO);
        return rspBO;
    }

    /**
     * changeValid ： 编码变更校验&生成最近一次的编码
     * @param reqBO
     * @return 初始化值
     */
    private Map<Long, Integer> changeValid(EncodedSerialGetServiceReqBO reqBO) {
        LOGGER.info("=============编码变更校验开始==============");
        // Maps each newly inserted serial row id to the last counter value of the row it replaced,
        // filled only for changes with restartFlag 1.
        Map<Long, Integer> restartMap = new HashMap<>();
        //判断是否需要编码变更
        String changeRedisKey = CHANGE_ENCODED + "_" + reqBO.getCenter();
        LOGGER.info("编码变更     changeRedisKey : {}", changeRedisKey);
        // Serial rows per rule code within this call, including rows inserted here, so several
        // changes to one rule code see each other's inserts.
        Map<String, List<EncodedSerialPO>> map = new HashMap<>();
        // The change list is read and then deleted from the cache, so only one call per center
        // applies a given change. Later calls find nothing and skip this step. The list is put
        // back if the transaction rolls back.
        Object changeRedisObject = cacheService.get(changeRedisKey);
        JSONArray jsonArray = null;
        if (changeRedisObject != null) {
            jsonArray = JSONArray.parseArray(changeRedisObject.toString());
            cacheService.delete(changeRedisKey);
            // registerSynchronization needs active transaction synchronization, which the
            // transactional caller provides.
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
                // Each entry names a rule by id. A response code other than 0000 fails the whole
                // call, while a rule that is not found is skipped.
                cfcEncodedRuleSelectCodeAbilityReqBo.setId(jsonObject.getLong("id"));
                CfcEncodedRuleSelectCodeAbilityRspBo cfcEncodedRuleSelectCodeAbilityRspBo = cfcEncodedRuleSelectCodeAbilityService.selectEncodedRuleDetail(cfcEncodedRuleSelectCodeAbilityReqBo);
                if (!"0000".equals(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode())) {
                    throw new EncodedPluginBusinessException(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode(),
                            cfcEncodedRuleSelectCodeAbilityRspBo.getRespDesc());
                }
                CfcEncodedRuleBO cfcEncodedRuleBO = null;
                if (!CollectionUtils.isEmpty(cfcEncodedRuleSelectCodeAbilityRspBo.getEncodedRuleList())) {
                    cfcEncodedRuleBO = cfcEncodedRuleSelectCodeAbilityRspBo.getEncodedRuleList().get(0);
                }
                if (cfcEncodedRuleBO == null) {
                    continue;
                }

                LOGGER.info("编码变更     cfcEncodedRuleBO : {}", JSONObject.toJSONString(cfcEncodedRuleBO));
                List<EncodedSerialPO> encodedSerialPOS = map.get(cfcEncodedRuleBO.getEncodedRuleCode());
                if (CollectionUtils.isEmpty(encodedSerialPOS)) {
                    // Serial rows are looked up with the rule's own center from the remote rule,
                    // not the request's center.
                    EncodedSerialPO esParam = new EncodedSerialPO();
                    esParam.setCenter(cfcEncodedRuleBO.getCenter());
                    esParam.setEncodedRuleCode(cfcEncodedRuleBO.getEncodedRuleCode());
                    esParam.setEffFlag("1");
                    encodedSerialPOS = encodedSerialMapper.getList(esParam);
                }
                // When the rule has no effective rows yet, nothing changes here; the next
                // getSerial creates rows from the remote rules.
                if (!CollectionUtils.isEmpty(encodedSerialPOS)) {
                    LOGGER.info("编码变更     encodedSerialPOMap : {}", JSONObject.toJSONString(encodedSerialPOS));
                    EncodedSerialPO insertPO = new EncodedSerialPO();
                    // The new row takes the rule's fields, a fresh id and an effect date computed
                    // for the current period.
                    BeanUtils.copyProperties(cfcEncodedRuleBO, insertPO);
                    insertPO.setId(Sequence.getInstance().nextId());
                    insertPO.setEncodedSerialPrefix(cfcEncodedRuleBO.getEncodedSerialPrefix());
                    insertPO.setEncodedSerialDigit(cfcEncodedRuleBO.getEncodedSerialDigit());
                    insertPO.setEffFlag("1");
                    insertPO.setEffType(cfcEncodedRuleBO.getEffType());
                    insertPO.setEffDate(composeEffDate(insertPO));
                    insertPO.setRelType(cfcEncodedRuleBO.getRelType());
                    insertPO.setRelId(cfcEncodedRuleBO.getRelId());

                    EncodedSerialPO restartPO = null;
                    int currentValidNum = 0;
                    if (!CollectionUtils.isEmpty(encodedSerialPOS)) {
                        for (EncodedSerialPO itemPO : encodedSerialPOS) {
                            //废弃原编码
                            int operateFlag = 0;
                            // An old row is retired when neither it nor the new row has a relId,
                            // or when both have the same relId; rows of other relIds stay.
                            if (StringUtils.isBlank(itemPO.getRelId())
                                    && StringUtils.isBlank(insertPO.getRelId())) {
                                operateFlag = encodedSerialMapper.updateInvalid(itemPO.getId());
                            }
                            if (!StringUtils.isBlank(itemPO.getRelId())
                                    && itemPO.getRelId().equals(insertPO.getRelId())) {
                                operateFlag = encodedSerialMapper.updateInvalid(itemPO.getId());
                            }
                            String effDate = composeEffDate(itemPO);
                            // Among rows fitting the current period, a retired one becomes the
                            // restart source when restartFlag is 1. If several qualify, the last
                            // in the list wins.
                            if (effDate != null && ("".equals(effDate) || effDate.equals(itemPO.getEffDate()))) {
                                if ("1".equals(jsonObject.getString("restartFlag")) && operateFlag > 0) {
                                    restartPO = itemPO;
                                }
                                currentValidNum++;
                            }
                            LOGGER.info("编码变更     updateInvalid : {}", operateFlag);
                        }
                    }
                    // The new row is inserted only when at least one old row fit the current
                    // period, and is then added to the per-code list.
                    if (currentValidNum > 0) {
                        int operateFlag = encodedSerialMapper.insert(insertPO);
                        LOGGER.info("编码变更     insert : {}", operateFlag);
                        encodedSerialPOS.add(insertPO);
                        map.put(cfcEncodedRuleBO.getEncodedRuleCode(), encodedSerialPOS);
                        if (restartPO != null) {
                            EncodedSerialGeneratePO esgParam = new EncodedSerialGeneratePO();
                            esgParam.setSerialId(restartPO.getId());
                            List<EncodedSerialGeneratePO> esgList = encodedSerialGenerateMapper.getList(esgParam);
                            // The old value is carried over only when the retired row has exactly
                            // one counter row; several prefixes give no single value.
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

    private String composeEffDate(EncodedSerialPO encodedSerialPO) {
        // Returns the current period text for the row's effect type: empty for none, yyyy-MM-dd
        // for date, yyyy for year, MM for mouth, dd for day. Any other type gives null, so that
        // row is never effective. Since only MM is compared for mouth, a row matches whenever the
        // month number is the same.
        if ("none".equals(encodedSerialPO.getEffType())) {
            return StringUtils.EMPTY;
        } else if ("date".equals(encodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            return df.format(LocalDateTime.now());
        } else if ("year".equals(encodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy");
            return df.format(LocalDateTime.now());
        } else if ("mouth".equals(encodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("MM");
            return df.format(LocalDateTime.now());
        } else if ("day".equals(encodedSerialPO.getEffType())) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("dd");
            return df.format(LocalDateTime.now());
        }
        return null;
    }

    /**
     * Builds one serial row per rule the remote service lists for this center and rule code,
     * copying center, code and effective flag from the query object. Each rule's relId and relType
     * let getSerial choose among the rows.
     */
    private List<EncodedSerialPO> saveEncodedSerialPO(EncodedSerialPO esPO) {
        CfcEncodedRuleSelectCodeAbilityReqBo cfcEncodedRuleSelectCodeAbilityReqBo = new CfcEncodedRuleSelectCodeAbilityReqBo();
        cfcEncodedRuleSelectCodeAbilityReqBo.setCenter(esPO.getCenter());
        cfcEncodedRuleSelectCodeAbilityReqBo.setEncodedRuleCode(esPO.getEncodedRuleCode());
        CfcEncodedRuleSelectCodeAbilityRspBo cfcEncodedRuleSelectCodeAbilityRspBo = cfcEncodedRuleSelectCodeAbilityService.selectEncodedRuleDetail(cfcEncodedRuleSelectCodeAbilityReqBo);
        if (!"0000".equals(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode())) {
            throw new EncodedPluginBusinessException(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode(),
                    cfcEncodedRuleSelectCodeAbilityRspBo.getRespDesc());
        }
        List<CfcEncodedRuleBO> encodedRuleList = cfcEncodedRuleSelectCodeAbilityRspBo.getEncodedRuleList();
        List<EncodedSerialPO> addList = new ArrayList<>();
        for (CfcEncodedRuleBO encodedRuleBO : encodedRuleList) {
            EncodedSerialPO insertPO = new EncodedSerialPO();
            BeanUtils.copyProperties(esPO, insertPO);
            insertPO.setId(Sequence.getInstance().nextId());
            insertPO.setEncodedSerialPrefix(encodedRuleBO.getEncodedSerialPrefix());
            insertPO.setEncodedSerialDigit(encodedRuleBO.getEncodedSerialDigit());
            insertPO.setEffFlag("1");
            insertPO.setEffType(encodedRuleBO.getEffType());
            insertPO.setEffDate(composeEffDate(insertPO));
            insertPO.setRelType(encodedRuleBO.getRelType());
            insertPO.setRelId(encodedRuleBO.getRelId());
            addList.add(insertPO);
        }
        // A batch insert reporting fewer than one row aborts the call.
        int insertFlag = encodedSerialMapper.insertBatch(addList);
        if (insertFlag < 1) {
            throw new EncodedPluginBusinessException("8888", "更新流水号失败");
        }
        return addList;
    }

    /**
     * Center and rule code are required because every serial row lookup filters on both.
     */
    private void validParam(EncodedSerialGetServiceReqBO reqBO) {
        if (reqBO == null) {
            throw new EncodedPluginBusinessException("8888", "编码规则为空");
        }
        if (StringUtils.isBlank(reqBO.getCenter())) {
            throw new EncodedPluginBusinessException("8888", "编码规则所属中心为空");
        }
        if (StringUtils.isBlank(reqBO.getEncodedRuleCode())) {
            throw new EncodedPluginBusinessException("8888", "编码规则编码为空");
        }
    }
}
