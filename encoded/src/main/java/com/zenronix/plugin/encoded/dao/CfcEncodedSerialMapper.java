/*
 * MyBatis mapper for CfcEncodedSerialPO rows: insert and batch insert, lookup by primary key or by
 * a passed-in record, per-id invalidation and re-validation, batch invalidation by an id list, and
 * an id-keyed serial-value update that takes num.
 */
package com.zenronix.plugin.encoded.dao;

import com.zenronix.plugin.encoded.dao.po.CfcEncodedSerialPO;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CfcEncodedSerialMapper {
    int insert(CfcEncodedSerialPO po);
    int insertBatch(List<CfcEncodedSerialPO> po);
    int updateInvalid(@Param("id") Long id);
    int updateEffective(@Param("id") Long id);
    int updateEncodedSerialValue(@Param("id") Long id, @Param("num") Integer num);
    CfcEncodedSerialPO selectByPrimaryKey(Long id);
    List<CfcEncodedSerialPO> getList(CfcEncodedSerialPO po);
    int updateInvalidBatch( List<Long> idList);
}
