/*
 * MyBatis mapper for generated-value rows tied to a serial; the @Param names id and num are the
 * names its statements bind to.
 */
package com.zenronix.plugin.encoded.dao;

import com.zenronix.plugin.encoded.dao.po.CfcEncodedSerialGeneratePO;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CfcEncodedSerialGenerateMapper {

    /**
     * Returns the number of rows affected, as MyBatis does for int-returning writes.
     */
    int insert(CfcEncodedSerialGeneratePO generate);

    /**
     * 更新生成分词值
     */
    int updateGenerateValue(@Param("id") Long id, @Param("num") Integer num);

    /**
     * 更新生成分词值
     */
    int updateGenerateValueTow(@Param("id") Long id, @Param("num") Integer num);

    /**
     * 查询
     * @param id
     * @return
     */
    CfcEncodedSerialGeneratePO selectByPrimaryKey(Long id);

    /**
     * 查询
     * @param serialGeneratePO
     * @return
     */
    List<CfcEncodedSerialGeneratePO> getList(CfcEncodedSerialGeneratePO serialGeneratePO);

    /**
     * 批量新增
     */
    int insertBatch(List<CfcEncodedSerialGeneratePO> serialGeneratePOList);
}
