package com.zenronix.plugin.encoded.service.bo;

import com.ohaotian.plugin.base.bo.RspBaseBO;

import lombok.Data;

/**
 * @Description 新增编码服务响应
 */
@Data
public class CfcEncodeInsertSerialServiceRspBO extends RspBaseBO {
}
