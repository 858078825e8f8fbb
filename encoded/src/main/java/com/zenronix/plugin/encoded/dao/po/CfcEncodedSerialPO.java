/*
 * Serializable row describing one serial-number rule and its running counter: identifying fields
 * (center, rule code and class, org type, relation, org ID), output format (prefix, digit count,
 * current value), time partitioning (effective date and type) and a validity flag. It is the
 * parameter and result type of CfcEncodedSerialMapper, whose getList takes one and returns a list
 * of them. equals, hashCode and toString each use all fifteen fields.
 */
package com.zenronix.plugin.encoded.dao.po;

import java.io.Serializable;

public class CfcEncodedSerialPO implements Serializable {
    /**
     * Explicit ID keeps serialized instances readable across recompiles; changing it makes
     * previously serialized objects fail to deserialize.
     */
    private static final long serialVersionUID = -2905453696043438679L;
    /**
     * Long key, matching the Long id parameter of CfcEncodedSerialMapper's select and update
     * methods.
     */
    private Long id;

    /**
     * 分中心名称
     */
    private String center;

    /**
     *  编码规则名称
     */
    private String encodedRuleCode;

    /**
     * 编码规则类型，一级规则
     */
    private String encodedRuleClass;

    /**
     * 机构类型 1：采购方；2：供货方
     */
    private String orgType;

    /**
     * 二级规则前缀
     */
    private String encodedSerialPrefix;

    /**
     *  位数
     */
    private Integer encodedSerialDigit;

    /**
     * 当前流水值
     */
    private Long encodedSerialValue;

    /**
     * 生效日期
     */
    private String effDate;

    /**
     * 生效类型，用于区分不同日期生成的编码
     */
    private String effType;

    /**
     * 有效标志，用于停用数据使用
     */
    private String effFlag;

    /**
     * 关系类型,org或者person
     */
    private String relType;

    /**
     * 关系ID
     */
    private String relId;

    /**
     * 组织ID
     */
    private Long orgId;

    /**
     * 编码的生成策略
     */
    private String encodedRuleMethod;

    public Long getId() {
        return id;
    }

    public String getCenter() {
        return center;
    }

    public String getEncodedRuleCode() {
        return encodedRuleCode;
    }

    public String getEncodedRuleClass() {
        return encodedRuleClass;
    }

    public String getOrgType() {
        return orgType;
    }

    /**
     * The prefix and the digit count are independent fields; nothing in this class pads the value
     * or joins it to the prefix.
     */
    public String getEncodedSerialPrefix() {
        return encodedSerialPrefix;
    }

    /**
     * Boxed Integer, so it is null on an unfilled object; unboxing it to int without a check
     * throws NullPointerException.
     */
    public Integer getEncodedSerialDigit() {
        return encodedSerialDigit;
    }

    /**
     * Boxed Long, unlike the Integer generateValue of CfcEncodedSerialGeneratePO; it is null on a
     * newly constructed object.
     */
    public Long getEncodedSerialValue() {
        return encodedSerialValue;
    }

    /**
     * Held as a String, not a date type, so its format is whatever callers and the stored column
     * use.
     */
    public String getEffDate() {
        return effDate;
    }

    /**
     * The CfcEncodedPluginCommonConstant.EncodedSerialEffType strings ("date", "year", "month",
     * "day", "none", "shotYear") fit this String field; the setter accepts any value.
     */
    public String getEffType() {
        return effType;
    }

    /**
     * EncodedSerialEffFlag defines "1" and "0" for this String; compare with equals, since a null
     * flag or any other string matches neither.
     */
    public String getEffFlag() {
        return effFlag;
    }

    /**
     * EncodedSerialRelType.ORG ("org") is a value defined for this field.
     */
    public String getRelType() {
        return relType;
    }

    public String getRelId() {
        return relId;
    }

    public Long getOrgId() {
        return orgId;
    }

    /**
     * A free-form String; CfcEncodedPluginCommonConstant defines no constants for it.
     */
    public String getEncodedRuleMethod() {
        return encodedRuleMethod;
    }

    /**
     * Setters do no validation; every field can be set to null or to any value.
     */
    public void setId(final Long id) {
        this.id = id;
    }

    public void setCenter(final String center) {
        this.center = center;
    }

    public void setEncodedRuleCode(final String encodedRuleCode) {
        this.encodedRuleCode = encodedRuleCode;
    }

    public void setEncodedRuleClass(final String encodedRuleClass) {
        this.encodedRuleClass = encodedRuleClass;
    }

    public void setOrgType(final String orgType) {
        this.orgType = orgType;
    }

    public void setEncodedSerialPrefix(final String encodedSerialPrefix) {
        this.encodedSerialPrefix = encodedSerialPrefix;
    }

    public void setEncodedSerialDigit(final Integer encodedSerialDigit) {
        this.encodedSerialDigit = encodedSerialDigit;
    }

    public void setEncodedSerialValue(final Long encodedSerialValue) {
        this.encodedSerialValue = encodedSerialValue;
    }

    public void setEffDate(final String effDate) {
        this.effDate = effDate;
    }

    public void setEffType(final String effType) {
        this.effType = effType;
    }

    public void setEffFlag(final String effFlag) {
        this.effFlag = effFlag;
    }

    public void setRelType(final String relType) {
        this.relType = relType;
    }

    public void setRelId(final String relId) {
        this.relId = relId;
    }

    public void setOrgId(final Long orgId) {
        this.orgId = orgId;
    }

    public void setEncodedRuleMethod(final String encodedRuleMethod) {
        this.encodedRuleMethod = encodedRuleMethod;
    }

    /**
     * Compares all fifteen fields, so the same rule with a different encodedSerialValue or
     * effFlag, for example before and after a counter update, is unequal.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CfcEncodedSerialPO)) return false;
        final CfcEncodedSerialPO other = (CfcEncodedSerialPO) o;
        // Both sides must accept the comparison, keeping equals symmetric if a subclass narrows
        // canEqual.
        if (!other.canEqual(this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        // Each field is compared null-safely: two nulls match, null against a value does not,
        // otherwise the field's own equals decides.
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$center = this.getCenter();
        final Object other$center = other.getCenter();
        if (this$center == null ? other$center != null : !this$center.equals(other$center)) return false;
        final Object this$encodedRuleCode = this.getEncodedRuleCode();
        final Object other$encodedRuleCode = other.getEncodedRuleCode();
        if (this$encodedRuleCode == null ? other$encodedRuleCode != null : !this$encodedRuleCode.equals(other$encodedRuleCode))
            return false;
        final Object this$encodedRuleClass = this.getEncodedRuleClass();
        final Object other$encodedRuleClass = other.getEncodedRuleClass();
        if (this$encodedRuleClass == null ? other$encodedRuleClass != null : !this$encodedRuleClass.equals(other$encodedRuleClass))
            return false;
        final Object this$orgType = this.getOrgType();
        final Object other$orgType = other.getOrgType();
        if (this$orgType == null ? other$orgType != null : !this$orgType.equals(other$orgType)) return false;
        final Object this$encodedSerialPrefix = this.getEncodedSerialPrefix();
        final Object other$encodedSerialPrefix = other.getEncodedSerialPrefix();
        if (this$encodedSerialPrefix == null ? other$encodedSerialPrefix != null : !this$encodedSerialPrefix.equals(other$encodedSerialPrefix))
            return false;
        final Object this$encodedSerialDigit = this.getEncodedSerialDigit();
        final Object other$encodedSerialDigit = other.getEncodedSerialDigit();
        if (this$encodedSerialDigit == null ? other$encodedSerialDigit != null : !this$encodedSerialDigit.equals(other$encodedSerialDigit))
            return false;
        final Object this$encodedSerialValue = this.getEncodedSerialValue();
        final Object other$encodedSerialValue = other.getEncodedSerialValue();
        // Long.equals compares values, not references, so two separately boxed 128L values still
        // count as equal here.
        if (this$encodedSerialValue == null ? other$encodedSerialValue != null : !this$encodedSerialValue.equals(other$encodedSerialValue))
            return false;
        final Object this$effDate = this.getEffDate();
        final Object other$effDate = other.getEffDate();
        if (this$effDate == null ? other$effDate != null : !this$effDate.equals(other$effDate)) return false;
        final Object this$effType = this.getEffType();
        final Object other$effType = other.getEffType();
        if (this$effType == null ? other$effType != null : !this$effType.equals(other$effType)) return false;
        final Object this$effFlag = this.getEffFlag();
        final Object other$effFlag = other.getEffFlag();
        if (this$effFlag == null ? other$effFlag != null : !this$effFlag.equals(other$effFlag)) return false;
        final Object this$relType = this.getRelType();
        final Object other$relType = other.getRelType();
        if (this$relType == null ? other$relType != null : !this$relType.equals(other$relType)) return false;
        final Object this$relId = this.getRelId();
        final Object other$relId = other.getRelId();
        if (this$relId == null ? other$relId != null : !this$relId.equals(other$relId)) return false;
        final Object this$orgId = this.getOrgId();
        final Object other$orgId = other.getOrgId();
        if (this$orgId == null ? other$orgId != null : !this$orgId.equals(other$orgId)) return false;
        final Object this$encodedRuleMethod = this.getEncodedRuleMethod();
        final Object other$encodedRuleMethod = other.getEncodedRuleMethod();
        if (this$encodedRuleMethod == null ? other$encodedRuleMethod != null : !this$encodedRuleMethod.equals(other$encodedRuleMethod))
            return false;
        // Reached only when all fifteen field comparisons match.
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof CfcEncodedSerialPO;
    }

    /**
     * Starts at 1 and for each field multiplies by 59 and adds the field hash, or 43 for null; an
     * all-null object reaches 1244954382 after five fields, and the sixth step passes the int
     * range and wraps without error.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $center = this.getCenter();
        result = result * PRIME + ($center == null ? 43 : $center.hashCode());
        final Object $encodedRuleCode = this.getEncodedRuleCode();
        result = result * PRIME + ($encodedRuleCode == null ? 43 : $encodedRuleCode.hashCode());
        final Object $encodedRuleClass = this.getEncodedRuleClass();
        result = result * PRIME + ($encodedRuleClass == null ? 43 : $encodedRuleClass.hashCode());
        final Object $orgType = this.getOrgType();
        result = result * PRIME + ($orgType == null ? 43 : $orgType.hashCode());
        final Object $encodedSerialPrefix = this.getEncodedSerialPrefix();
        result = result * PRIME + ($encodedSerialPrefix == null ? 43 : $encodedSerialPrefix.hashCode());
        final Object $encodedSerialDigit = this.getEncodedSerialDigit();
        result = result * PRIME + ($encodedSerialDigit == null ? 43 : $encodedSerialDigit.hashCode());
        final Object $encodedSerialValue = this.getEncodedSerialValue();
        // encodedSerialValue feeds the hash, so advancing the counter on an object stored in a
        // HashSet or used as a HashMap key leaves it in the wrong bucket.
        result = result * PRIME + ($encodedSerialValue == null ? 43 : $encodedSerialValue.hashCode());
        final Object $effDate = this.getEffDate();
        result = result * PRIME + ($effDate == null ? 43 : $effDate.hashCode());
        final Object $effType = this.getEffType();
        result = result * PRIME + ($effType == null ? 43 : $effType.hashCode());
        final Object $effFlag = this.getEffFlag();
        result = result * PRIME + ($effFlag == null ? 43 : $effFlag.hashCode());
        final Object $relType = this.getRelType();
        result = result * PRIME + ($relType == null ? 43 : $relType.hashCode());
        final Object $relId = this.getRelId();
        result = result * PRIME + ($relId == null ? 43 : $relId.hashCode());
        final Object $orgId = this.getOrgId();
        result = result * PRIME + ($orgId == null ? 43 : $orgId.hashCode());
        final Object $encodedRuleMethod = this.getEncodedRuleMethod();
        result = result * PRIME + ($encodedRuleMethod == null ? 43 : $encodedRuleMethod.hashCode());
        return result;
    }

    /**
     * Prints every field, writing null ones as "null".
     */
    public String toString() {
        return "CfcEncodedSerialPO(id=" + this.getId() + ", center=" + this.getCenter() + ", encodedRuleCode=" + this.getEncodedRuleCode() + ", encodedRuleClass=" + this.getEncodedRuleClass() + ", orgType=" + this.getOrgType() + ", encodedSerialPrefix=" + this.getEncodedSerialPrefix() + ", encodedSerialDigit=" + this.getEncodedSerialDigit() + ", encodedSerialValue=" + this.getEncodedSerialValue() + ", effDate=" + this.getEffDate() + ", effType=" + this.getEffType() + ", effFlag=" + this.getEffFlag() + ", relType=" + this.getRelType() + ", relId=" + this.getRelId() + ", orgId=" + this.getOrgId() + ", encodedRuleMethod=" + this.getEncodedRuleMethod() + ")";
    }
}
