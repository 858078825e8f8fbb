/*
 * MyBatis mapper for serial records: single and batch inserts, validity switches per id or id
 * list, lookup by key or by example record, and a value update driven by num.
 */
package com.zenronix.plugin.encoded.dao;

import com.zenronix.plugin.encoded.dao.po.CfcEncodedSerialPO;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CfcEncodedSerialMapper {

    int insert(CfcEncodedSerialPO serialPO);

    int insertBatch(List<CfcEncodedSerialPO> serialPOList);

    int updateInvalid(@Param("id") Long id);

    int updateEffective(@Param("id") Long id);

    CfcEncodedSerialPO selectByPrimaryKey(Long id);

    List<CfcEncodedSerialPO> getList(CfcEncodedSerialPO serialPO);

    int updateInvalidBatch(List<Long> ids);

    int updateEncodedSerialValue(@Param("id") Long id, @Param("num") Integer num);
}
