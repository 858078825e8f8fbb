/*
 * Hands out serial numbers for an encoded rule, each made of a prefix built from the rule plus a
 * zero-padded counter. getEncodedSerial runs getSerial inside a new transaction that transaction()
 * opens. getSerial first applies rule changes flagged in the cache (changeValid). It then picks a
 * valid local serial row, loading rows from the config center when needed (getAllEncodedSerialPO,
 * filterByRelId), advances or creates its counter row and fills the prefix tokens. Serial rows
 * expire by period through composeEffDate, and a restart map from changeValid can carry an old
 * counter value over to a replacement row.
 */
package com.zenronix.plugin.encoded.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ohaotian.plugin.cache.CacheClient;
import com.ohaotian.plugin.db.Sequence;
import com.zenronix.cfc.ability.api.CfcBuyerAbbreviationConfigQryAbilityService;
import com.zenronix.cfc.ability.api.CfcCommonConfigParamQryListDetailAbilityService;
import com.zenronix.cfc.ability.api.CfcEncodedRuleCheckExtAbilityService;
import com.zenronix.cfc.ability.api.CfcEncodedRuleQryDetailAbilityService;
import com.zenronix.cfc.ability.api.CfcEncodedRuleSelectCodeAbilityService;
import com.zenronix.cfc.ability.api.CfcUniteParamQryListPageAbilityService;
import com.zenronix.cfc.ability.bo.CfcBuyerAbbreviationConfigBO;
import com.zenronix.cfc.ability.bo.CfcBuyerAbbreviationConfigQryAbilityReqBO;
import com.zenronix.cfc.ability.bo.CfcBuyerAbbreviationConfigQryAbilityRspBO;
import com.zenronix.cfc.ability.bo.CfcCommonConfigParamBO;
import com.zenronix.cfc.ability.bo.CfcCommonConfigParamQryListDetailReqBO;
import com.zenronix.cfc.ability.bo.CfcCommonConfigParamQryListDetailRspBO;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleBO;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleCheckExtAbilityReqBO;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleCheckExtAbilityRspBO;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleSelectCodeAbilityReqBo;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleSelectCodeAbilityRspBo;
import com.zenronix.cfc.ability.bo.CfcUniteParamQryListPageAbilityReqBO;
import com.zenronix.cfc.ability.bo.CfcUniteParamQryListPageAbilityRspBO;
import com.zenronix.plugin.encoded.constant.CfcEncodedOrderTypeEnum;
import com.zenronix.plugin.encoded.constant.CfcEncodedPluginCommonConstant.EncodedSerialEffFlag;
import com.zenronix.plugin.encoded.constant.CfcEncodedPluginCommonConstant.EncodedSerialExtendFlag;
import com.zenronix.plugin.encoded.constant.CfcEncodedPluginCommonConstant.EncodedSerialRestartFlag;
import com.zenronix.plugin.encoded.constant.CfcEncodedPluginRspConstant;
import com.zenronix.plugin.encoded.constant.CfcEncodedSupplierEnum;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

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

/**
 * <p>title:获取编码序列服务</p>
 */
@Service("cfcEncodedSerialGetService")
public class CfcEncodedSerialGetServiceImpl implements CfcEncodedSerialGetService {

  private static final Logger log = LoggerFactory.getLogger(CfcEncodedSerialGetServiceImpl.class);

  private static final Logger LOGGER = LoggerFactory.getLogger(CfcEncodedSerialGetServiceImpl.class);

  /** 编码规则-选择编码能力 **/
  @Autowired
  private CfcEncodedRuleSelectCodeAbilityService cfcEncodedRuleSelectCodeAbilityService;

  /** 编码规则-查询明细 **/
  @Autowired
  private CfcEncodedRuleQryDetailAbilityService cfcEncodedRuleQryDetailAbilityService;

  /** 编码序列 mapper **/
  @Autowired
  private CfcEncodedSerialMapper cfcEncodedSerialMapper;

  /** 编码流水 mapper **/
  @Autowired
  private CfcEncodedSerialGenerateMapper cfcEncodedSerialGenerateMapper;

  /**
   * Looks up buyer short names by buyer code; used only to fill the BUYER_SHORT_NAME token.
   */
  @Autowired
  private CfcBuyerAbbreviationConfigQryAbilityService cfcBuyerAbbreviationConfigQryAbilityService;

  /**
   * 单位参数-分页查询
   */
  @Autowired
  private CfcUniteParamQryListPageAbilityService cfcUniteParamQryListPageAbilityService;

  /**
   * Answers whether a rule has an org extension for the request's org; only then are local serial
   * rows filtered by orgId.
   */
  @Autowired
  private CfcEncodedRuleCheckExtAbilityService cfcEncodedRuleCheckExtAbilityService;

  /**
   * Reads common config params; used for the CONTRACT_ORG_CODE and CONTRACT_MEM_CODE tokens.
   */
  @Autowired
  private CfcCommonConfigParamQryListDetailAbilityService cfcCommonConfigParamQryListDetailAbilityService;

  /**
   * Cache holding, per center, the JSON list of rule changes that changeValid consumes.
   */
  @Resource
  private CacheClient cacheService;
  
  /**
   * Used by transaction() to open, commit and roll back a REQUIRES_NEW transaction by hand around
   * getSerial.
   */
  @Autowired
  private DataSourceTransactionManager dataSourceTransactionManager;

  /**
   * Tokens replaced literally, every occurrence, in the counter row's prefix; each one is removed
   * when no value is found for it.
   */
  private static final String BUYER_SHORT_NAME = "BUYER_SHORT_NAME";
  private static final String BUYER_NO = "BUYER_NO";
  private static final String ORDER_TYPE = "ORDER_TYPE";
  private static final String SUPPLIER = "SUPPLIER";

  // 编码变更redisKey
  private static final String CHANGE_ENCODED = "change_encoded";

  /**
   * <p>Title:获取编码序列服务</p>
   */
  @Transactional
  @Override
  public CfcEncodedSerialGetServiceRspBO getEncodedSerial(CfcEncodedSerialGetServiceReqBO reqBO) {
    // The response starts as success and changes only when transaction() fails with something
    // other than the check call.
    CfcEncodedSerialGetServiceRspBO rspBO = new CfcEncodedSerialGetServiceRspBO();
    rspBO.setRespCode(CfcEncodedPluginRspConstant.RESP_CODE_SUCCESS);
    rspBO.setRespDesc(CfcEncodedPluginRspConstant.RESP_DESC_SUCCESS);
    CfcEncodedSerialServiceRspBO cfcEncodedSerialServiceRspBO;
    
    try {
      // transaction() commits on its own, so the counter increment is kept even if the caller's
      // outer transaction later rolls back.
      cfcEncodedSerialServiceRspBO = transaction(reqBO);
    } catch (Exception e) {
      log.error(e.getMessage());
      // A check call (isCheckCall == 1) computes the numbers, rolls them back and signals through
      // this exact message; it is reported as success with no serial list, so a check uses up no
      // counter value.
      if ("校验接口的调用".equals(e.getMessage())) {
        rspBO.setRespCode(CfcEncodedPluginRspConstant.RESP_CODE_SUCCESS);
        rspBO.setRespDesc(CfcEncodedPluginRspConstant.RESP_DESC_SUCCESS);
        return rspBO;
      }
      // Any other failure gets one more attempt; if it succeeds its numbers are returned, but the
      // response still carries the error code and the first failure's message, and if it fails too
      // the exception leaves this method.
      cfcEncodedSerialServiceRspBO = transaction(reqBO);
      rspBO.setRespCode(CfcEncodedPluginRspConstant.RESP_CODE_ERROR);
      rspBO.setRespDesc(e.getMessage());
    }
    // Only the number list is copied out; the serial and counter rows in the inner result stay
    // internal.
    rspBO.setSerialNoList(cfcEncodedSerialServiceRspBO.getSerialNoList());
    return rspBO;
  }

  @Override
  @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
  public CfcEncodedSerialServiceRspBO getSerial(CfcEncodedSerialGetServiceReqBO reqBO) {
    log.info("获取编码入参：{}", JSON.toJSONString(reqBO));
    // validParam and then changeValid run first, so flagged rule changes are written before the
    // valid rows are read below; the returned map (new serial id to old counter value) is used
    // only when a counter row is created.
    CfcEncodedSerialServiceRspBO rspBO = new CfcEncodedSerialServiceRspBO();
    //校验入参信息
    validParam(reqBO);
    //判断是否需要变更编码
    Map<Long, Integer> restartMap = changeValid(reqBO);

    //判断编码规则是否已经在配置中心生成序列 并过滤生效时间为当前的序列
    //中心、编码规则、生效标识
    CfcEncodedSerialPO esParam = new CfcEncodedSerialPO();
    // Local rows are looked up by center, rule code and valid flag; orgId joins the filter only
    // when the config center reports an org extension for this rule.
    esParam.setCenter(reqBO.getCenter());
    esParam.setEncodedRuleCode(reqBO.getEncodedRuleCode());
    esParam.setEffFlag(EncodedSerialEffFlag.VALID);
    if(reqBO.getOrgId() != null){
      CfcEncodedRuleCheckExtAbilityReqBO ruleCheckExtAbilityReqBO = new CfcEncodedRuleCheckExtAbilityReqBO();
      ruleCheckExtAbilityReqBO.setCenter(reqBO.getCenter());
      ruleCheckExtAbilityReqBO.setEncodedRuleCode(reqBO.getEncodedRuleCode());
      ruleCheckExtAbilityReqBO.setOrgId(reqBO.getOrgId());
      CfcEncodedRuleCheckExtAbilityRspBO ruleCheckExtAbilityRspBO = cfcEncodedRuleCheckExtAbilityService.encodedRuleCheck(ruleCheckExtAbilityReqBO);
      // A failed check or ifExist false leaves orgId out of the filter.
      if(ruleCheckExtAbilityRspBO.getRespCode().equals(CfcEncodedPluginRspConstant.RESP_CODE_SUCCESS) && ruleCheckExtAbilityRspBO.getIfExist()){
        esParam.setOrgId(reqBO.getOrgId());
      }
    }
    List<CfcEncodedSerialPO> cfcEncodedSerialPOS = cfcEncodedSerialMapper.getList(esParam);
    //过滤符合生效类型的结果
    List<CfcEncodedSerialPO> validList = new ArrayList<>();
    List<Long> invalidIds = new ArrayList<>();
    if (!CollectionUtils.isEmpty(cfcEncodedSerialPOS)) {
      for (CfcEncodedSerialPO itemPO : cfcEncodedSerialPOS) {
        //获取当前日期理论生效时间
        String effDate = this.composeEffDate(itemPO);
        // A null period (unknown effType) skips the row: it is neither used nor expired.
        if (StringUtils.isEmpty(effDate)) {
          continue;
        }
        //无有效期 或 当前生效日期等于历史生效日期则有效
        if ("none".equals(effDate) || effDate.equals(itemPO.getEffDate())) {
          // Example: a month-type row stored with effDate "03" stays valid while composeEffDate
          // returns "03".
          validList.add(itemPO);
        } else {
          // Once today's period differs from the stored one the row is expired below, and later
          // steps load new serial rows with new ids.
          invalidIds.add(itemPO.getId());
        }
      }
    }
    log.info("查询本中心库，根据生效类型过滤得到的有效列表：{}", JSON.toJSONString(validList));
    if (!CollectionUtils.isEmpty(invalidIds)) {
      // Every expired id must be updated; a result below one throws, and transaction() rolls the
      // whole request back.
      int result = cfcEncodedSerialMapper.updateInvalidBatch(invalidIds);
      if (result < 1) {
        throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "更新失效编码序列状态失败");
      }
    }
    // Set once the config center has been asked, so an unmatched relId after that is an error
    // rather than a second lookup.
    Boolean hasQueriedCfc = false;
    //为空 调用提供查询序列平台
    if (CollectionUtils.isEmpty(validList)) {
      log.info("=== 根据生效类型过滤后，有效列表为空，准备查询配置中心");
      //标记已查询配置中心
      hasQueriedCfc = true;
      //设置orgId为空
      esParam.setOrgId(null);
      // orgId is cleared first, so every rule for this code is fetched and stored locally, and
      // getAllEncodedSerialPO gives none of them an orgId.
      validList.addAll(getAllEncodedSerialPO(esParam));
      //将validList全部入表
      int insertFlag = cfcEncodedSerialMapper.insertBatch(validList);
      // An insert count below one throws, which also undoes the expiry above.
      if (insertFlag < 1) {
        throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "更新编码序列失败");
      }
    }
    //确定最终编码序列
    CfcEncodedSerialPO cfcEncodedSerialPO = filterByRelId(reqBO, validList);
    //已查询过配置中心 且 根据关系ID过滤后获取到的序列对象(cfcEncodedSerialPO) 为空
    if (hasQueriedCfc && ObjectUtils.isEmpty(cfcEncodedSerialPO)) {
      log.info("=== 查询配置中心得到的列表根据关系ID过滤后得到的对象为空");
      // The freshly loaded rows already had no match, so another config-center call would not
      // help.
      throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "未获取到关联的编码规则");
    }
    //本中心有效列表过滤后无匹配序列 查询配置中心
    if (ObjectUtils.isEmpty(cfcEncodedSerialPO)) {
      // Local rows existed but none matched the relId; the config center is asked with esParam,
      // which still carries orgId if the extension check set it, and only the chosen row is
      // stored.
      log.info("=== 本中心有效列表不为空，但根据关系ID过来后得到的序列对象为空，准备查询配置中心");
      validList = getAllEncodedSerialPO(esParam);

      cfcEncodedSerialPO = filterByRelId(reqBO, validList);
      if (ObjectUtils.isEmpty(cfcEncodedSerialPO)) {
        throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "未获取到关联的编码规则");
      }
      //查单个插入序列表
      int insertFlag = cfcEncodedSerialMapper.insert(cfcEncodedSerialPO);
      if (insertFlag < 1) {
        throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "更新关联的编码序列失败");
      }
    }
    //从序列表取值
    List<String> serialNoList = new ArrayList<>();
    // esgParam identifies the counter row: serial id, the prefix after request substitutions and,
    // for contract codes split by buyer, the buyer code.
    CfcEncodedSerialGeneratePO esgParam = new CfcEncodedSerialGeneratePO();
    
    // The prefix used in the counter key is built from the rule prefix and request values only;
    // the token replacements further down act on the counter row's copy in memory and do not
    // change the key.
    String generatePrefix = cfcEncodedSerialPO.getEncodedSerialPrefix();
    
    // Each key becomes the regex ${key}. For example, the prefix "HT${area}-" with {"area":"AB"}
    // becomes "HTAB-". The value is quoted, so any '$' or '\' in it is taken literally.
    // replaceValue is consulted only when replaceJson is empty.
    if (reqBO.getReplaceJson() != null && reqBO.getReplaceJson().size() > 0) {
      for (Map.Entry<String, Object> itemJson : reqBO.getReplaceJson().entrySet()) {
        String itemJsonKey = "\\$\\{" + itemJson.getKey() + "\\}";
        generatePrefix = generatePrefix.replaceAll(itemJsonKey, Matcher.quoteReplacement(itemJson.getValue().toString()));
      }
    } else if (!CollectionUtils.isEmpty(reqBO.getReplaceValue())) {
      // Positional mode: each ${word} is replaced in order by the next element of replaceValue.
      // Example: prefix "A${x}B${y}" with ["1"] gives "A1B${y}", because a match past the end of
      // the list is neither replaced nor dropped and appendTail copies it with the rest.
      String sp = "\\$\\{\\w+\\}";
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
    
    esgParam.setSerialId(cfcEncodedSerialPO.getId());
    esgParam.setGeneratePrefix(generatePrefix);

    log.info("=== generatePrefix:{}", generatePrefix);
    //如果开启合同编号按照客商进行划分 则根据客商编码判断
    if ("1".equals(reqBO.getContractCodeDiffBuyerFlag()) && "CONTRACT".equals(reqBO.getCenter())) {
      esgParam.setBuyerCode(reqBO.getBuyerCode());
    }
    List<CfcEncodedSerialGeneratePO> esgList = cfcEncodedSerialGenerateMapper.getList(esgParam);

    // num is how many consecutive numbers this request takes; null counts as one.
    Integer num = (reqBO.getNum() != null ? reqBO.getNum() : 1);
    //取流水号时加上差值初始化流水序号；如果是合同中心，插入失败时重试
    Long esgId = null;
    // updateGenerateValue is given num, and the row is read back below, where its value is taken
    // as the last number of this block.
    if (esgList != null && esgList.size() > 0) {
      //拿取编码的同时更新流水号
      esgId = esgList.get(0).getId();
      int updateFlag = cfcEncodedSerialGenerateMapper.updateGenerateValue(esgId, num);
      if (updateFlag < 1) {
        throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "更新流水号失败");
      }
    } else {
      // For contract codes an exception from the insert hands over to generateValue, which
      // retries; other centers fail when the insert count is below one.
      if ("CONTRACT".equals(reqBO.getCenter())) {
        try {
          esgId = Sequence.getInstance().nextId();
          esgParam.setId(esgId);
          // A restart entry exists only when changeValid replaced this very serial row in the same
          // request; the count then continues from the old row's value. Example: old value 120 and
          // num 2 store 122.
          if (restartMap.get(cfcEncodedSerialPO.getId()) != null) {
            esgParam.setGenerateValue(num + restartMap.get(cfcEncodedSerialPO.getId()));
          } else {
            esgParam.setGenerateValue(num);
          }
          cfcEncodedSerialGenerateMapper.insert(esgParam);
        } catch (Exception e) {
          esgId = generateValue(esgParam, reqBO, restartMap, cfcEncodedSerialPO, 1);
        }
      } else {
        esgId = Sequence.getInstance().nextId();
        esgParam.setId(esgId);
        if (restartMap.get(cfcEncodedSerialPO.getId()) != null) {
          esgParam.setGenerateValue(num + restartMap.get(cfcEncodedSerialPO.getId()));
        } else {
          esgParam.setGenerateValue(num);
        }
        int insertFlag = cfcEncodedSerialGenerateMapper.insert(esgParam);
        if (insertFlag < 1) {
          throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "更新流水号失败");
        }
      }
    }

    // Read back by id so both the counter value and the prefix come from the stored row.
    CfcEncodedSerialGeneratePO esgPO = cfcEncodedSerialGenerateMapper.selectByPrimaryKey(esgId);
    //根据客商编码查询客商简称替换前缀
    if (!StringUtils.isEmpty(reqBO.getBuyerCode()) && esgPO.getGeneratePrefix().contains(BUYER_SHORT_NAME)) {
      CfcBuyerAbbreviationConfigQryAbilityReqBO buyerQryReqBO = new CfcBuyerAbbreviationConfigQryAbilityReqBO();
      buyerQryReqBO.setId(reqBO.getBuyerCode());
      buyerQryReqBO.setPageNo(1);
      buyerQryReqBO.setPageSize(10);
      CfcBuyerAbbreviationConfigQryAbilityRspBO buyerQryRspBO = cfcBuyerAbbreviationConfigQryAbilityService.qryBuyerAbbreviationConfig(buyerQryReqBO);
      if (buyerQryRspBO.getRespCode().equals(CfcEncodedPluginRspConstant.RESP_CODE_SUCCESS) && !CollectionUtils.isEmpty(buyerQryRspBO.getRows())) {
        String buyerShortName = buyerQryRspBO.getRows().get(0).getBuyerShortName();
        String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace(BUYER_SHORT_NAME, buyerShortName);
        esgPO.setGeneratePrefix(replaceGeneratePrefix);
      } else {
        String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace(BUYER_SHORT_NAME, "");
        esgPO.setGeneratePrefix(replaceGeneratePrefix);
      }
    } else if (esgPO.getGeneratePrefix().contains(BUYER_SHORT_NAME)) {
      String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace(BUYER_SHORT_NAME, "");
      esgPO.setGeneratePrefix(replaceGeneratePrefix);
    }
    // BUYER_NO takes the request's buyerNo as it is.
    if (!StringUtils.isEmpty(reqBO.getBuyerNo()) && esgPO.getGeneratePrefix().contains(BUYER_NO)) {
      String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace(BUYER_NO, reqBO.getBuyerNo());
      esgPO.setGeneratePrefix(replaceGeneratePrefix);
    } else if (esgPO.getGeneratePrefix().contains(BUYER_NO)) {
      String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace(BUYER_NO, "");
      esgPO.setGeneratePrefix(replaceGeneratePrefix);
    }

    // From here on the token checks read esgParam's prefix while the replacements edit esgPO's
    // prefix; without a request value the token is still removed.
    if (reqBO.getSupplierNo() != null && esgParam.getGeneratePrefix().contains(SUPPLIER)) {
      // A null from getInstance removes the token instead of filling it.
      String instance = CfcEncodedSupplierEnum.getInstance(reqBO.getSupplierNo());
      if (instance != null) {
        String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace(SUPPLIER, instance);
        esgPO.setGeneratePrefix(replaceGeneratePrefix);
      } else {
        String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace(SUPPLIER, "");
        esgPO.setGeneratePrefix(replaceGeneratePrefix);
      }
    } else {
      String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace(SUPPLIER, "");
      esgPO.setGeneratePrefix(replaceGeneratePrefix);
    }
    //orderType取自不同的枚举
    if (reqBO.getOrderType() != null && esgParam.getGeneratePrefix().contains(ORDER_TYPE)) {
      // Same pattern as SUPPLIER, with CfcEncodedOrderTypeEnum supplying the text.
      String instance = CfcEncodedOrderTypeEnum.getInstance(reqBO.getOrderType());
      if (instance != null) {
        String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace(ORDER_TYPE, instance);
        esgPO.setGeneratePrefix(replaceGeneratePrefix);
      } else {
        String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace(ORDER_TYPE, "");
        esgPO.setGeneratePrefix(replaceGeneratePrefix);
      }
    } else {
      String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace(ORDER_TYPE, "");
      esgPO.setGeneratePrefix(replaceGeneratePrefix);
    }
    //合同个性化编码： 合同类型
    if (reqBO.getContractType() != null && esgParam.getGeneratePrefix().contains("CONTRACT_TYPE")) {
      // Rows of group CONTRACT_TYPE_CODE hold a comma list in contractType, and the first row
      // whose list contains the request value supplies its code. Example: a row with contractType
      // "A,B" and code "X" turns CONTRACT_TYPE into "X" for type "B". No rows at all throws; an
      // unmatched type removes the token.
      String instance = null;
      CfcUniteParamQryListPageAbilityReqBO cfcUniteParamQryListPageAbilityReqBO = new CfcUniteParamQryListPageAbilityReqBO();
      cfcUniteParamQryListPageAbilityReqBO.setCenter("CONTRACT");
      cfcUniteParamQryListPageAbilityReqBO.setGroupCode("CONTRACT_TYPE_CODE");
      log.error("查询类型参数：" + JSONObject.toJSONString(cfcUniteParamQryListPageAbilityReqBO));
      CfcUniteParamQryListPageAbilityRspBO cfcUniteParamQryListPageAbilityRspBO = cfcUniteParamQryListPageAbilityService.qryUniteParamListPage(cfcUniteParamQryListPageAbilityReqBO);
      log.error("查询类型出参：" + JSONObject.toJSONString(cfcUniteParamQryListPageAbilityRspBO));
      if (CollectionUtils.isEmpty(cfcUniteParamQryListPageAbilityRspBO.getRows())) {
        throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "请维护合同类型后创建合同");
      }else {
        for(JSONObject jsonObject : cfcUniteParamQryListPageAbilityRspBO.getRows()){
          if(jsonObject.get("contractType")==null){
            continue;
          }
          String list = jsonObject.get("contractType").toString();
          // Matching is by whole list elements, so "AB" does not match the list "A,B".
          if(!StringUtils.isBlank(list) && Arrays.asList(list.split(",")).contains(reqBO.getContractType())){
            instance = (String) jsonObject.get("code");
            break;
          }
        }
      }
      if (instance != null) {
        String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace("CONTRACT_TYPE", instance);
        esgPO.setGeneratePrefix(replaceGeneratePrefix);
      } else {
        String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace("CONTRACT_TYPE", "");
        esgPO.setGeneratePrefix(replaceGeneratePrefix);
      }
    } else {
      String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace("CONTRACT_TYPE", "");
      esgPO.setGeneratePrefix(replaceGeneratePrefix);
    }

    //合同个性化编码： 物资分类
    if (reqBO.getMaterialCatalog() != null && esgParam.getGeneratePrefix().contains("CONTRACT_MATERIAL_CATALOG")) {
      // Same lookup as contract type, for group CONTRACT_CATALOG_CODE and the
      // contractMaterialCatalog list.
      String instance = null;
      CfcUniteParamQryListPageAbilityReqBO cfcUniteParamQryListPageAbilityReqBO = new CfcUniteParamQryListPageAbilityReqBO();
      cfcUniteParamQryListPageAbilityReqBO.setCenter("CONTRACT");
      cfcUniteParamQryListPageAbilityReqBO.setGroupCode("CONTRACT_CATALOG_CODE");
      CfcUniteParamQryListPageAbilityRspBO cfcUniteParamQryListPageAbilityRspBO = cfcUniteParamQryListPageAbilityService.qryUniteParamListPage(cfcUniteParamQryListPageAbilityReqBO);
      if (CollectionUtils.isEmpty(cfcUniteParamQryListPageAbilityRspBO.getRows())) {
        throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "请维护合同物资分类后创建合同");
      }else {
        for(JSONObject jsonObject : cfcUniteParamQryListPageAbilityRspBO.getRows()){
          if(jsonObject.get("contractMaterialCatalog")==null){
            continue;
          }
          String list = jsonObject.get("contractMaterialCatalog").toString();
          if(!StringUtils.isBlank(list) && Arrays.asList(list.split(",")).contains(reqBO.getMaterialCatalog())){
            instance = (String) jsonObject.get("code");
            break;
          }
        }
      }
      if (instance != null) {
        String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace("CONTRACT_MATERIAL_CATALOG", instance);
        esgPO.setGeneratePrefix(replaceGeneratePrefix);
      } else {
        String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace("CONTRACT_MATERIAL_CATALOG", "");
        esgPO.setGeneratePrefix(replaceGeneratePrefix);
      }
    } else {
      String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace("CONTRACT_MATERIAL_CATALOG", "");
      esgPO.setGeneratePrefix(replaceGeneratePrefix);
    }

    //合同个性化编码： 业务类型
    if (reqBO.getContractClass() != null && esgParam.getGeneratePrefix().contains("CONTRACT_CLASS")) {
      // Same lookup for CONTRACT_CLASS_CODE, except the query is also narrowed by busiType set to
      // the contract class.
      String instance = null;
      CfcUniteParamQryListPageAbilityReqBO cfcUniteParamQryListPageAbilityReqBO = new CfcUniteParamQryListPageAbilityReqBO();
      cfcUniteParamQryListPageAbilityReqBO.setCenter("CONTRACT");
      cfcUniteParamQryListPageAbilityReqBO.setBusiType(reqBO.getContractClass());
      cfcUniteParamQryListPageAbilityReqBO.setGroupCode("CONTRACT_CLASS_CODE");
      CfcUniteParamQryListPageAbilityRspBO cfcUniteParamQryListPageAbilityRspBO = cfcUniteParamQryListPageAbilityService.qryUniteParamListPage(cfcUniteParamQryListPageAbilityReqBO);
      if (CollectionUtils.isEmpty(cfcUniteParamQryListPageAbilityRspBO.getRows())) {
        throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "请维护合同业务类型后创建合同");
      }else {
        for(JSONObject jsonObject : cfcUniteParamQryListPageAbilityRspBO.getRows()){
          if(jsonObject.get("contractClass")==null){
            continue;
          }
          String list = jsonObject.get("contractClass").toString();
          if(!StringUtils.isBlank(list) && Arrays.asList(list.split(",")).contains(reqBO.getContractClass())){
            instance = (String) jsonObject.get("code");
            break;
          }
        }
      }
      if (instance != null) {
        String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace("CONTRACT_CLASS", instance);
        esgPO.setGeneratePrefix(replaceGeneratePrefix);
      } else {
        String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace("CONTRACT_CLASS", "");
        esgPO.setGeneratePrefix(replaceGeneratePrefix);
      }
    } else {
      String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace("CONTRACT_CLASS", "");
      esgPO.setGeneratePrefix(replaceGeneratePrefix);
    }

    //合同个性化编码： 部门编码
    if (reqBO.getOrgTreePath() != null && esgParam.getGeneratePrefix().contains("CONTRACT_ORG_CODE")) {
      // Every ORG_CODE param is fetched, and the first whose relId occurs as a substring of the
      // request's org tree path gives paramCode; with no match, or no tree path, the token becomes
      // the literal "5" rather than empty text.
      String instance = null;
      CfcCommonConfigParamQryListDetailReqBO cfcCommonConfigParamQryListDetailReqBO = new CfcCommonConfigParamQryListDetailReqBO();
      cfcCommonConfigParamQryListDetailReqBO.setCenter("CONTRACT");
      cfcCommonConfigParamQryListDetailReqBO.setGroupCode("ORG_CODE");
      cfcCommonConfigParamQryListDetailReqBO.setPageNo(-1);
      CfcCommonConfigParamQryListDetailRspBO cfcCommonConfigParamQryListDetailRspBO = cfcCommonConfigParamQryListDetailAbilityService.qryConfigParamList(cfcCommonConfigParamQryListDetailReqBO);
      if (CollectionUtils.isEmpty(cfcCommonConfigParamQryListDetailRspBO.getRows())) {
        throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "请维护合同部门编码后创建合同");
      }else {
        for(CfcCommonConfigParamBO cfcCommonConfigParamBO : cfcCommonConfigParamQryListDetailRspBO.getRows()){
          if(reqBO.getOrgTreePath().contains(cfcCommonConfigParamBO.getRelId())){
            instance = cfcCommonConfigParamBO.getParamCode();
            break;
          }
        }
      }
      if (instance != null) {
        String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace("CONTRACT_ORG_CODE", instance);
        esgPO.setGeneratePrefix(replaceGeneratePrefix);
      } else {
        String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace("CONTRACT_ORG_CODE", "5");
        esgPO.setGeneratePrefix(replaceGeneratePrefix);
      }
    } else {
      String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace("CONTRACT_ORG_CODE", "5");
      esgPO.setGeneratePrefix(replaceGeneratePrefix);
    }

    //合同个性化编码： 业务员
    if (!StringUtils.isBlank(reqBO.getMemId()) && esgParam.getGeneratePrefix().contains("CONTRACT_MEM_CODE")) {
      // MEM_CODE params are queried with relId set to memId and the first row's paramCode is used;
      // no rows throws, and a null paramCode removes the token.
      String instance = null;

      CfcCommonConfigParamQryListDetailReqBO cfcCommonConfigParamQryListDetailReqBO = new CfcCommonConfigParamQryListDetailReqBO();
      cfcCommonConfigParamQryListDetailReqBO.setCenter("CONTRACT");
      cfcCommonConfigParamQryListDetailReqBO.setGroupCode("MEM_CODE");
      cfcCommonConfigParamQryListDetailReqBO.setRelId(reqBO.getMemId());
      cfcCommonConfigParamQryListDetailReqBO.setPageNo(-1);
      CfcCommonConfigParamQryListDetailRspBO cfcCommonConfigParamQryListDetailRspBO = cfcCommonConfigParamQryListDetailAbilityService.qryConfigParamList(cfcCommonConfigParamQryListDetailReqBO);
      if (CollectionUtils.isEmpty(cfcCommonConfigParamQryListDetailRspBO.getRows())) {
        throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "请维护合同业务员编号后创建合同");
      }else {
        instance = cfcCommonConfigParamQryListDetailRspBO.getRows().get(0).getParamCode();
      }
      if (instance != null) {
        String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace("CONTRACT_MEM_CODE", instance);
        esgPO.setGeneratePrefix(replaceGeneratePrefix);
      } else {
        String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace("CONTRACT_MEM_CODE", "");
        esgPO.setGeneratePrefix(replaceGeneratePrefix);
      }
    } else {
      String replaceGeneratePrefix = esgPO.getGeneratePrefix().replace("CONTRACT_MEM_CODE", "");
      esgPO.setGeneratePrefix(replaceGeneratePrefix);
    }

    //拼编码：编码前缀+不足位数0补齐的最新流水号值
    log.info("上级编码为："+reqBO.getReplaceValue());
    // Numbers are built oldest first: with num 3, digit count 4 and a value read back of 17, i
    // runs 2, 1, 0 and gives 0015, 0016, 0017.
    for (int i = num - 1; i >= 0; i--) {
      String serialNo;
      // With replaceValueFlag set, the first replaceValue becomes the whole prefix, dropping the
      // rule prefix and every token substitution above.
      if(!CollectionUtils.isEmpty(reqBO.getReplaceValue()) && reqBO.isReplaceValueFlag()){
        generatePrefix = reqBO.getReplaceValue().get(0);
        log.info("根据上级编码重新定义前缀:" + generatePrefix);
        serialNo = generatePrefix + String.format("%0" + cfcEncodedSerialPO.getEncodedSerialDigit() + "d", esgPO.getGenerateValue() - i);
      }else {
        log.info("编码规则前缀:" + esgPO.getGeneratePrefix());
        serialNo = esgPO.getGeneratePrefix() + String.format("%0" + cfcEncodedSerialPO.getEncodedSerialDigit() + "d", esgPO.getGenerateValue() - i);
      }
      serialNoList.add(serialNo);
    }
    // Thrown only after all lookups and the counter update, so transaction() undoes all of it and
    // the numbers never reach the caller.
    if (reqBO.getIsCheckCall() != null && reqBO.getIsCheckCall() == 1) {
      throw new CfcEncodedPluginBusinessException("7777", "校验接口的调用");
    }
    rspBO.setSerialNoList(serialNoList);
    rspBO.setCfcEncodedSerialPO(cfcEncodedSerialPO);
    rspBO.setCfcEncodedSerialGeneratePO(esgPO);
    return rspBO;
  }

  //判断条件取值  关系ID
  private CfcEncodedSerialPO filterByRelId(CfcEncodedSerialGetServiceReqBO reqBO, List<CfcEncodedSerialPO> validList) {
    // Returns null when no row fits; callers then ask the config center or fail. Without a relId
    // only a row that has no relId can be chosen.
    CfcEncodedSerialPO cfcEncodedSerialPO = null;
    //本平台有序列可供使用 根据关系ID过滤
    int extendLength = -1;

    //传入的关系ID不为空 校验其是否在有效序列中
    if (!StringUtils.isBlank(reqBO.getRelId())) {
      if (StringUtils.isBlank(reqBO.getRelType())) {
        // relType defaults to "org" and is written back into the request, so every later
        // comparison sees it.
        reqBO.setRelType("org");
      }
      //查看传入关系ID是否在有效序列中
      List<String> relIds = validList.stream().filter(item -> !StringUtils.isEmpty(item.getRelId())).map(item -> item.getRelId()).distinct().collect(Collectors.toList());
      // When the relId is not known locally, the config center is asked with the orgId. For the
      // first match on relId and relType, skipping method "2", the local row is returned at once,
      // without the loop below; it is stored first if absent.
      if (!relIds.contains(reqBO.getRelId())) {
        CfcEncodedSerialPO esParam = new CfcEncodedSerialPO();
        esParam.setCenter(reqBO.getCenter());
        esParam.setEncodedRuleCode(reqBO.getEncodedRuleCode());
        esParam.setEffFlag(EncodedSerialEffFlag.VALID);
        esParam.setOrgId(reqBO.getOrgId());
        List<CfcEncodedSerialPO> relList = new ArrayList<>();

        try {
          // A config-center failure here is only logged; relList stays empty and selection falls
          // through to the local loop.
          relList = getAllEncodedSerialPO(esParam);
        } catch (Exception e) {
          log.error("查询配置中心获取结果为空：" + e.getMessage());
        }

        if (!CollectionUtils.isEmpty(relList)) {
          for (CfcEncodedSerialPO itemPO : relList) {
            //配置中心返回的序列中匹配关系ID和关系类型
            if (reqBO.getRelId().equals(itemPO.getRelId()) && reqBO.getRelType().equals(itemPO.getRelType())
                && !"2".equals(itemPO.getEncodedRuleMethod())) {
              //本地不存在该关系ID的序列则入表
              esParam.setOrgId(null);
              // The local existence check is done by relId without orgId, so an existing row for
              // this relId under any org prevents the insert and is returned instead.
              esParam.setRelId(reqBO.getRelId());
              List<CfcEncodedSerialPO> cfcEncodedSerialPOS = cfcEncodedSerialMapper.getList(esParam);
              if (CollectionUtils.isEmpty(cfcEncodedSerialPOS)) {
                // The config-center row is inserted as getAllEncodedSerialPO built it, with its
                // new id and orgId.
                cfcEncodedSerialMapper.insert(itemPO);
                return itemPO;
              }
              return cfcEncodedSerialPOS.get(0);
            }
          }
        }
      }
    }

    // The first row without a relId is kept as a fallback; an exact match or a deeper extend match
    // replaces it.
    for (CfcEncodedSerialPO itemPO : validList) {
      if (StringUtils.isBlank(reqBO.getRelId())) {
        //未传关系ID 则只取无关系ID的序列
        if (!StringUtils.isBlank(itemPO.getRelId())) {
          continue;
        }
        cfcEncodedSerialPO = itemPO;
        break;
      }
      //无关系类型 则补充直接取部门编码
      if (StringUtils.isBlank(reqBO.getRelType())) {
        reqBO.setRelType("org");
      }
      //本平台查询的序列 无关系ID为兜底数据
      if (StringUtils.isBlank(itemPO.getRelId())) {
        // Only the first row without a relId is kept as the fallback.
        if (cfcEncodedSerialPO == null) {
          cfcEncodedSerialPO = itemPO;
        }
        continue;
      }
      //继承模式：取关系ID路径中最深层匹配的序列
      if (EncodedSerialExtendFlag.VALID.equals(reqBO.getExtendFlag())) {
        // Extend mode: relId is a dash-separated path and the row matching the deepest element
        // wins. Example: for "10-20-30", rows with relId "20" and "30" match at indexes 1 and 2,
        // so the "30" row is chosen; contains alone would also pass "3", but the element equality
        // stops it.
        if (reqBO.getRelId().contains(itemPO.getRelId()) && reqBO.getRelType().equals(itemPO.getRelType())) {
          String[] ids = reqBO.getRelId().split("-");
          for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(itemPO.getRelId()) && i > extendLength) {
              extendLength = i;
              cfcEncodedSerialPO = itemPO;
            }
          }
        }
        continue;
      }

      //本平台序列与配置中心单位进行对比
      //一定不为空了 不会存在 reqBO.getRelId()为空的场合
      if (reqBO.getRelId().equals(itemPO.getRelId()) && reqBO.getRelType().equals(itemPO.getRelType())) {
        // The first exact relId and relType match ends the loop and overrides any fallback.
        cfcEncodedSerialPO = itemPO;

        break;
      }
    }
    return cfcEncodedSerialPO;
  }

  /**
   * 判断编码是否需要变更内容
   *
   * @param reqBO
   * @return 需要重新计数的编码规则id和开始的下标
   */
  private Map<Long, Integer> changeValid(CfcEncodedSerialGetServiceReqBO reqBO) {
    LOGGER.info("=============编码变更校验开始==============");
    // Maps a new serial row id to the counter value of the row it replaced, filled only for
    // changes flagged with restartFlag.
    Map<Long, Integer> restartMap = new HashMap<>();
    String changeRedisKey = CHANGE_ENCODED + "_" + reqBO.getCenter();
    LOGGER.info("编码变更     changeRedisKey : {}", changeRedisKey);

    Map<String, List<CfcEncodedSerialPO>> map = new HashMap<>();

    // The key is deleted as soon as it is read, before any change is applied, so each flagged
    // change is picked up by one request only. It is put back if that request's transaction rolls
    // back, so the changes are applied by a later request.
    Object changeRedisObject = cacheService.get(changeRedisKey);

    JSONArray jsonArray = null;

    if (changeRedisObject != null) {
      // The cached value is a JSON array whose objects carry id and restartFlag.
      jsonArray = JSONArray.parseArray(changeRedisObject.toString());
      //使用后清除中心对应的需要变更的编码id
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

    for (int i = 0; jsonArray != null && jsonArray.size() > 0 && i < jsonArray.size(); i++) {
      JSONObject jsonObject = jsonArray.getJSONObject(i);
      //通过对象来封装传入的参数， 必填项变更编码id
      CfcEncodedRuleSelectCodeAbilityReqBo cfcEncodedRuleSelectCodeAbilityReqBo = new CfcEncodedRuleSelectCodeAbilityReqBo();
      // Each change is resolved by rule id and the request's orgId; a non-success response aborts
      // the request, and the rollback hook then puts the cache entry back.
      cfcEncodedRuleSelectCodeAbilityReqBo.setId(jsonObject.getLong("id"));
      cfcEncodedRuleSelectCodeAbilityReqBo.setOrgId(reqBO.getOrgId());
      CfcEncodedRuleSelectCodeAbilityRspBo cfcEncodedRuleSelectCodeAbilityRspBo = cfcEncodedRuleSelectCodeAbilityService.selectEncodedRuleDetail(cfcEncodedRuleSelectCodeAbilityReqBo);
      if (!CfcEncodedPluginRspConstant.RESP_CODE_SUCCESS.equals(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode())) {
        throw new CfcEncodedPluginBusinessException(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode(), cfcEncodedRuleSelectCodeAbilityRspBo.getRespDesc());
      }
      CfcEncodedRuleBO cfcEncodedRuleBO = null;
      if (!CollectionUtils.isEmpty(cfcEncodedRuleSelectCodeAbilityRspBo.getEncodedRuleList())) {
        cfcEncodedRuleBO = cfcEncodedRuleSelectCodeAbilityRspBo.getEncodedRuleList().get(0);
      }
      // A change whose rule the config center no longer returns has nothing to apply.
      if (cfcEncodedRuleBO == null) {
        continue;
      }


      LOGGER.info("编码变更     cfcEncodedRuleBO : {}", JSONObject.toJSONString(cfcEncodedRuleBO));

      // map holds the local rows per rule code within this call, so a repeated code reuses that
      // list, inserted row included; it is filled only after an insert.
      List<CfcEncodedSerialPO> cfcEncodedSerialPOS = map.get(cfcEncodedRuleBO.getEncodedRuleCode());
      //未处理过该编码规则 查询本中心的编码序列
      if (CollectionUtils.isEmpty(cfcEncodedSerialPOS)) {
        //设置单条编码序列的查询条件
        CfcEncodedSerialPO esParam = new CfcEncodedSerialPO();
        esParam.setCenter(cfcEncodedRuleBO.getCenter());
        esParam.setEncodedRuleCode(cfcEncodedRuleBO.getEncodedRuleCode());
        esParam.setEffFlag(EncodedSerialEffFlag.VALID);

        if(reqBO.getOrgId() != null){
          CfcEncodedRuleCheckExtAbilityReqBO ruleCheckExtAbilityReqBO = new CfcEncodedRuleCheckExtAbilityReqBO();
          ruleCheckExtAbilityReqBO.setCenter(reqBO.getCenter());
          ruleCheckExtAbilityReqBO.setEncodedRuleCode(cfcEncodedRuleBO.getEncodedRuleCode());
          ruleCheckExtAbilityReqBO.setOrgId(reqBO.getOrgId());
          CfcEncodedRuleCheckExtAbilityRspBO ruleCheckExtAbilityRspBO = cfcEncodedRuleCheckExtAbilityService.encodedRuleCheck(ruleCheckExtAbilityReqBO);
          if(ruleCheckExtAbilityRspBO.getRespCode().equals(CfcEncodedPluginRspConstant.RESP_CODE_SUCCESS) && ruleCheckExtAbilityRspBO.getIfExist()){
            esParam.setOrgId(reqBO.getOrgId());
          }
        }
        cfcEncodedSerialPOS = cfcEncodedSerialMapper.getList(esParam);
      }

      //使原有序列失效并插入变更后的序列
      if (!CollectionUtils.isEmpty(cfcEncodedSerialPOS)) {
        LOGGER.info("编码变更     encodedSerialPOMap : {}", JSONObject.toJSONString(cfcEncodedSerialPOS));
        // The replacement row copies matching properties from the rule and gets a new id and
        // today's period.
        CfcEncodedSerialPO insertPO = new CfcEncodedSerialPO();
        //拼装入库数据对象的基础对象
        BeanUtils.copyProperties(cfcEncodedRuleBO, insertPO);
        insertPO.setId(Sequence.getInstance().nextId());
        insertPO.setEncodedSerialPrefix(cfcEncodedRuleBO.getEncodedSerialPrefix());
        insertPO.setEncodedSerialDigit(cfcEncodedRuleBO.getEncodedSerialDigit());
        insertPO.setEffFlag(EncodedSerialEffFlag.VALID);
        insertPO.setEffType(cfcEncodedRuleBO.getEffType());
        String effDate = this.composeEffDate(insertPO);
        insertPO.setEffDate(effDate);
        insertPO.setRelType(cfcEncodedRuleBO.getRelType());
        insertPO.setRelId(cfcEncodedRuleBO.getRelId());

        CfcEncodedSerialPO restartPO = null;
        int currentValidNum = 0;
        if (!CollectionUtils.isEmpty(cfcEncodedSerialPOS)) {
          for (CfcEncodedSerialPO itemPO : cfcEncodedSerialPOS) {
            // A row is expired when neither it nor the new row has a relId, or when their relIds
            // are equal; any other row stays valid.
            int operateFlag = 0;
            //原来没关系id的同步失效
            if (StringUtils.isBlank(itemPO.getRelId()) && StringUtils.isBlank(insertPO.getRelId())) {
              operateFlag = cfcEncodedSerialMapper.updateInvalid(itemPO.getId());
            }
            //关系id一样同步失效
            if (!StringUtils.isBlank(itemPO.getRelId()) && itemPO.getRelId().equals(insertPO.getRelId())) {
              operateFlag = cfcEncodedSerialMapper.updateInvalid(itemPO.getId());
            }
            //判断当前的序列是否有效
            String itemEffDate = this.composeEffDate(itemPO);
            // currentValidNum counts rows still in today's period, expired here or not; only such
            // a row, expired in this pass under restartFlag, becomes the restart source.
            if (itemEffDate != null && ("".equals(itemEffDate) || itemEffDate.equals(itemPO.getEffDate()))) {
              if (EncodedSerialRestartFlag.VALID.equals(jsonObject.getString("restartFlag")) && operateFlag > 0) {
                restartPO = itemPO;
              }
              currentValidNum++;
            }
            LOGGER.info("编码变更     updateInvalid : {}", operateFlag);
          }
        }
        // Without a current-period row nothing is inserted, and because the cache entry is already
        // deleted this change is not seen again.
        if (currentValidNum > 0) {
          int operateFlag = cfcEncodedSerialMapper.insert(insertPO);
          LOGGER.info("编码变更     insert : {}", operateFlag);
          // The new row joins the list, so a later change for the same rule in this call is
          // compared against it too.
          cfcEncodedSerialPOS.add(insertPO);
          //记录编码规则和序列表的对应关系
          map.put(cfcEncodedRuleBO.getEncodedRuleCode(), cfcEncodedSerialPOS);
          //记录原先有效编码序列的计算到哪了
          if (restartPO != null) {
            CfcEncodedSerialGeneratePO esgParam = new CfcEncodedSerialGeneratePO();
            esgParam.setSerialId(restartPO.getId());
            List<CfcEncodedSerialGeneratePO> esgList = cfcEncodedSerialGenerateMapper.getList(esgParam);
            // The old value is carried over only when the old row has exactly one counter row.
            if (!CollectionUtils.isEmpty(esgList) && esgList.size() == 1) {
              restartMap.put(insertPO.getId(), esgList.get(0).getGenerateValue());
            }
          }
        }
      }
    }
    return restartMap;
  }


  /**
   * 根据生效类型计算编码生效日期
   *
   * @param cfcEncodedSerialPO
   * @return
   */
  private String composeEffDate(CfcEncodedSerialPO cfcEncodedSerialPO) {
    //无有效期
    if ("none".equals(cfcEncodedSerialPO.getEffType())) {
      // The result is compared with the stored effDate: "none" never expires, "date" gives
      // yyyy-MM-dd, "year" four digits, "month" and "day" two digits each, and "shotYear" two year
      // digits; any other type, null included, gives null.
      return "none";
    }
    //日更新
    if ("date".equals(cfcEncodedSerialPO.getEffType())) {
      DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
      return df.format(LocalDateTime.now());
    }
    //按年更新
    if ("year".equals(cfcEncodedSerialPO.getEffType())) {
      DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy");
      return df.format(LocalDateTime.now());
    }
    //按月更新
    if ("month".equals(cfcEncodedSerialPO.getEffType())) {
      DateTimeFormatter df = DateTimeFormatter.ofPattern("MM");
      return df.format(LocalDateTime.now());
    }
    //按日更新
    if ("day".equals(cfcEncodedSerialPO.getEffType())) {
      DateTimeFormatter df = DateTimeFormatter.ofPattern("dd");
      return df.format(LocalDateTime.now());
    }
    //按年更新 取两位年份
    if ("shotYear".equals(cfcEncodedSerialPO.getEffType())) {
      DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy");
      // substring(2) keeps the last two digits of the four-digit year.
      return df.format(LocalDateTime.now()).substring(2);
    }
    return null;
  }

  //调用配置中心服务获取编码规则集合 生成本中心的编码序列集合
  private List<CfcEncodedSerialPO> getAllEncodedSerialPO(CfcEncodedSerialPO esPO) {
    // Turns each rule the config center returns into an unsaved serial row; callers decide what to
    // insert.
    CfcEncodedRuleSelectCodeAbilityReqBo cfcEncodedRuleSelectCodeAbilityReqBo = new CfcEncodedRuleSelectCodeAbilityReqBo();
    cfcEncodedRuleSelectCodeAbilityReqBo.setCenter(esPO.getCenter());
    cfcEncodedRuleSelectCodeAbilityReqBo.setEncodedRuleCode(esPO.getEncodedRuleCode());
    // With an orgId the query is also narrowed by relId, set to the orgId as text.
    if (esPO.getOrgId() != null) {
      cfcEncodedRuleSelectCodeAbilityReqBo.setOrgId(esPO.getOrgId());
      cfcEncodedRuleSelectCodeAbilityReqBo.setRelId(esPO.getOrgId() + "");
    }
    CfcEncodedRuleSelectCodeAbilityRspBo cfcEncodedRuleSelectCodeAbilityRspBo = cfcEncodedRuleSelectCodeAbilityService.selectEncodedRuleDetail(cfcEncodedRuleSelectCodeAbilityReqBo);
    if (!CfcEncodedPluginRspConstant.RESP_CODE_SUCCESS.equals(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode())) {
      // A non-success response throws with the config center's own code and message.
      throw new CfcEncodedPluginBusinessException(cfcEncodedRuleSelectCodeAbilityRspBo.getRespCode(), cfcEncodedRuleSelectCodeAbilityRspBo.getRespDesc());
    }
    List<CfcEncodedRuleBO> rows = cfcEncodedRuleSelectCodeAbilityRspBo.getEncodedRuleList();
    List<CfcEncodedSerialPO> addList = new ArrayList<>();
    for (CfcEncodedRuleBO encodedRuleBO : rows) {
      CfcEncodedSerialPO insertPO = new CfcEncodedSerialPO();
      // Center, rule code, valid flag and orgId come from esPO; the rule-specific fields are then
      // set one by one.
      BeanUtils.copyProperties(esPO, insertPO);
      insertPO.setId(Sequence.getInstance().nextId());
      // The prefix comes from replaceEncodedSerialPrefix, not encodedSerialPrefix.
      insertPO.setEncodedSerialPrefix(encodedRuleBO.getReplaceEncodedSerialPrefix());
      insertPO.setEncodedRuleMethod(encodedRuleBO.getEncodedRuleMethod());
      // Method "2" rules get 8 digits whatever digit count is configured.
      if("2".equals(encodedRuleBO.getEncodedRuleMethod())){
        insertPO.setEncodedSerialDigit(8);
      }else {
        insertPO.setEncodedSerialDigit(encodedRuleBO.getEncodedSerialDigit());
      }
      insertPO.setEffFlag(EncodedSerialEffFlag.VALID);
      insertPO.setEffType(encodedRuleBO.getEffType());
      String effDate = this.composeEffDate(insertPO);
      insertPO.setEffDate(effDate);
      insertPO.setRelType(encodedRuleBO.getRelType());
      insertPO.setRelId(encodedRuleBO.getRelId());
      // Only extension rules keep the caller's orgId; all others are stored without an org.
      if (encodedRuleBO.getIsExtRule()) {
        insertPO.setOrgId(esPO.getOrgId());
      } else {
        insertPO.setOrgId(null);
      }
      addList.add(insertPO);
    }
    log.info("===调用配置中心，编码：{}， 编码规则集合：{}", esPO.getEncodedRuleCode(), addList);
    return addList;
  }

  //获取编码序列服务入参校验
  private void validParam(CfcEncodedSerialGetServiceReqBO reqBO) {
    // Each check throws before any cache or database work.
    if (reqBO == null) {
      throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "编码规则为空");
    }
    if (StringUtils.isBlank(reqBO.getCenter())) {
      throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "编码规则所属中心为空");
    }
    if (StringUtils.isBlank(reqBO.getEncodedRuleCode())) {
      throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "编码规则编码为空");
    }
  }

  //增加编码序列事务处理 对应编码序列表和编码流水表 发生异常回滚
  private CfcEncodedSerialServiceRspBO transaction(CfcEncodedSerialGetServiceReqBO reqBO){
    //定义事务
    DefaultTransactionDefinition def = new DefaultTransactionDefinition();
    //设置事务的传播行为
    def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    // REQUIRES_NEW suspends any surrounding transaction, so the serial and counter writes commit
    // or roll back on their own.
    TransactionStatus status = dataSourceTransactionManager.getTransaction(def);
    CfcEncodedSerialServiceRspBO cfcEncodedSerialServiceRspBO;
    try {
      cfcEncodedSerialServiceRspBO = getSerial(reqBO);
      dataSourceTransactionManager.commit(status);
    }catch (Exception e) {
      e.printStackTrace();
      // Any exception rolls back every write of getSerial, the counter update included, and fires
      // the changeValid hook that restores the cache entry.
      dataSourceTransactionManager.rollback(status);
      // The check-call message passes through unchanged so getEncodedSerial can recognise it;
      // every other message gets a prefix.
      if ("校验接口的调用".equals(e.getMessage())) {
        throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, e.getMessage());
      }
      throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "更新编码序列失败:" + e.getMessage());
    }
    return cfcEncodedSerialServiceRspBO;
  }

  //生成编码  生成表时用于判重插入失败后多尝试
  private Long generateValue(CfcEncodedSerialGeneratePO esgParam, CfcEncodedSerialGetServiceReqBO reqBO, Map<Long, Integer> restartMap, CfcEncodedSerialPO cfcEncodedSerialPO, int count){
    // The counter row is looked up again first, so if it now exists this call advances it instead
    // of inserting.
    List<CfcEncodedSerialGeneratePO> esgList = cfcEncodedSerialGenerateMapper.getList(esgParam);
    Integer num = (reqBO.getNum() != null ? reqBO.getNum() : 1);

    Long esgId = null;
    if (esgList != null && esgList.size() > 0) {
      //拿取编码的同时更新流水号
      esgId = esgList.get(0).getId();
      int updateFlag = cfcEncodedSerialGenerateMapper.updateGenerateValue(esgId, num);
      if (updateFlag < 1) {
        throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "更新流水号失败");
      }
    } else {
        try {
          esgId = Sequence.getInstance().nextId();
          esgParam.setId(esgId);
          if (restartMap.get(cfcEncodedSerialPO.getId()) != null) {
            esgParam.setGenerateValue(num + restartMap.get(cfcEncodedSerialPO.getId()));
          } else {
            esgParam.setGenerateValue(num);
          }
          cfcEncodedSerialGenerateMapper.insert(esgParam);
        }catch (Exception e) {
          // Called first with count 1, it tries the insert at counts 1 to 7 and throws on the
          // seventh failure, sleeping 5 s between tries, about 30 s in all.
          if (count > 6) {
            throw new CfcEncodedPluginBusinessException(CfcEncodedPluginRspConstant.RESP_CODE_ERROR, "生成合同流水号失败");
          }
          count++;
          try {
            Thread.sleep(5000);
          } catch (Exception exception) {
            exception.printStackTrace();
          }
          esgId = generateValue(esgParam, reqBO, restartMap, cfcEncodedSerialPO, count);
        }
      }
    return esgId;
    }
}
