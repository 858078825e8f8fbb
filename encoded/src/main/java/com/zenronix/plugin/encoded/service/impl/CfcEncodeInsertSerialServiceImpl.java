/*
 * Stores a batch of serial records unless one matching the first record already exists. The list
 * is copied through a JSON round trip for the insert, and the original first element, with its id
 * cleared, is the query for the existing-record check. Either way the response reports success. A
 * null or empty list throws, and so does a batch insert that affects no rows.
 */
package com.zenronix.plugin.encoded.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.ohaotian.plugin.base.exception.ZTBusinessException;
import com.zenronix.plugin.encoded.constant.CfcEncodedPluginRspConstant;
import com.zenronix.plugin.encoded.dao.CfcEncodedSerialMapper;
import com.zenronix.plugin.encoded.dao.po.CfcEncodedSerialPO;
import com.zenronix.plugin.encoded.service.CfcEncodeInsertSerialService;
import com.zenronix.plugin.encoded.service.bo.CfcEncodeInsertSerialServiceReqBO;
import com.zenronix.plugin.encoded.service.bo.CfcEncodeInsertSerialServiceRspBO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @Description 新增历史编码服务实现类
 */
@Service("CfcEncodeInsertSerialService")
public class CfcEncodeInsertSerialServiceImpl implements CfcEncodeInsertSerialService {

    private static final Logger log = LoggerFactory.getLogger(CfcEncodeInsertSerialServiceImpl.class);

    /**
     * 编码服务持久层
     */
    @Autowired
    private CfcEncodedSerialMapper cfcEncodedSerialMapper;

    @Override
    public CfcEncodeInsertSerialServiceRspBO insertSerial(CfcEncodeInsertSerialServiceReqBO reqBO) {
        log.info("插入语句入参：" + JSONObject.toJSONString(reqBO));
        if (CollectionUtils.isEmpty(reqBO.getValidList())) {
            throw new ZTBusinessException("新增编码规则入参为空");
        }
        // The round trip yields new objects, so clearing the id on the original first element
        // below does not change what the batch inserts.
        List<CfcEncodedSerialPO> cfcEncodedSerialPOS = JSONObject.parseArray(JSONObject.toJSONString(reqBO.getValidList()), CfcEncodedSerialPO.class);
        CfcEncodeInsertSerialServiceRspBO rspBO = new CfcEncodeInsertSerialServiceRspBO();
        rspBO.setCode(CfcEncodedPluginRspConstant.RESP_CODE_SUCCESS);
        rspBO.setMessage("插入成功");
        CfcEncodedSerialPO cfcEncodedSerialPO = reqBO.getValidList().get(0);

        //判断是否已经插入
        cfcEncodedSerialPO.setId(null);
        // Only the first element is checked, with its id cleared so the query matches on its other
        // fields; any hit skips the whole batch, even if later elements are new.
        List<CfcEncodedSerialPO> existingSerialPOS = cfcEncodedSerialMapper.getList(cfcEncodedSerialPO);
        log.info("插入入参：" + JSONObject.toJSONString(cfcEncodedSerialPOS));
        if (CollectionUtils.isEmpty(existingSerialPOS)) {
            int insertCheck = cfcEncodedSerialMapper.insertBatch(cfcEncodedSerialPOS);

            // A count below 1 means no row was written, which is reported as a failure rather than
            // success.
            if (insertCheck < 1) {
                throw new ZTBusinessException("插入编码规则失败");
            }
            return rspBO;
        } else {
            return rspBO;
        }
    }
}
