/*
 * MyBatis mapper for CfcEncodedSerialGeneratePO rows, registered with Spring by @Repository:
 * single and batch insert, lookup by primary key or by a passed-in record, and an id-keyed update
 * that takes num.
 */
package com.zenronix.plugin.encoded.dao;

import com.zenronix.plugin.encoded.dao.po.CfcEncodedSerialGeneratePO;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CfcEncodedSerialGenerateMapper {
     int insert(CfcEncodedSerialGeneratePO record);
     int updateGenerateValue(@Param("id") Long id, @Param("num") Integer num);
     CfcEncodedSerialGeneratePO selectByPrimaryKey(Long id);
     List<CfcEncodedSerialGeneratePO> getList(CfcEncodedSerialGeneratePO record);
     int insertBatch(List<CfcEncodedSerialGeneratePO> record);
}
