package com.zenronix.plugin.encoded.service;

import com.zenronix.plugin.encoded.service.bo.UmcGuaranteeRenewalSyncReqBo;
import com.zenronix.plugin.encoded.service.bo.UmcGuaranteeRenewalSyncRspBo;

/**
 * 续签保障信息同步（MMC）
 */
public interface UmcMmcGuaranteeRenewalSyncService {

  /**
   * 发送续签保障信息同步消息
   */
  UmcGuaranteeRenewalSyncRspBo sendGuaranteeRenewalSyncMsg(UmcGuaranteeRenewalSyncReqBo umcGuaranteeRenewalSyncReqBo);
}
