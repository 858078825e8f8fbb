/*
 * Serializable row of a generated serial value: a serialId reference, a prefix string, an Integer
 * value and a buyer code, all with plain getters and setters. equals, hashCode and toString each
 * use all five fields, so two objects with the same id but any differing field are unequal.
 */
package com.zenronix.plugin.encoded.dao.po;

import java.io.Serializable;

public class CfcEncodedSerialGeneratePO implements Serializable {
    /**
     * Fixed so serialized instances stay readable after the class is recompiled; changing it makes
     * previously serialized objects fail to deserialize.
     */
    private static final long serialVersionUID = 8302572009903075873L;
    private Long id;

    private Long serialId;

    private String generatePrefix;

    private Integer generateValue;

    private String buyerCode;

    public Long getId() {
        return id;
    }

    public Long getSerialId() {
        return serialId;
    }

    public String getGeneratePrefix() {
        return generatePrefix;
    }

    public Integer getGenerateValue() {
        return generateValue;
    }

    public String getBuyerCode() {
        return buyerCode;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setSerialId(final Long serialId) {
        this.serialId = serialId;
    }

    public void setGeneratePrefix(final String generatePrefix) {
        this.generatePrefix = generatePrefix;
    }

    public void setGenerateValue(final Integer generateValue) {
        this.generateValue = generateValue;
    }

    public void setBuyerCode(final String buyerCode) {
        this.buyerCode = buyerCode;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CfcEncodedSerialGeneratePO)) return false;
        final CfcEncodedSerialGeneratePO other = (CfcEncodedSerialGeneratePO) o;
        // Asks the other object to accept this one too, so a subclass that overrides canEqual
        // cannot be equal to a plain instance in only one direction.
        if (!other.canEqual(this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        // Null-safe comparison: two nulls match, a null against a value does not, otherwise
        // Long.equals decides by value.
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$serialId = this.getSerialId();
        final Object other$serialId = other.getSerialId();
        if (this$serialId == null ? other$serialId != null : !this$serialId.equals(other$serialId)) return false;
        final Object this$generatePrefix = this.getGeneratePrefix();
        final Object other$generatePrefix = other.getGeneratePrefix();
        if (this$generatePrefix == null ? other$generatePrefix != null : !this$generatePrefix.equals(other$generatePrefix))
            return false;
        final Object this$generateValue = this.getGenerateValue();
        final Object other$generateValue = other.getGenerateValue();
        if (this$generateValue == null ? other$generateValue != null : !this$generateValue.equals(other$generateValue))
            return false;
        final Object this$buyerCode = this.getBuyerCode();
        final Object other$buyerCode = other.getBuyerCode();
        if (this$buyerCode == null ? other$buyerCode != null : !this$buyerCode.equals(other$buyerCode)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof CfcEncodedSerialGeneratePO;
    }

    /**
     * Because every field feeds the hash, mutating an instance held in a HashSet or used as a
     * HashMap key makes it unfindable there.
     */
    public int hashCode() {
        // Starts at 1 and for each field multiplies by 59 and adds the field hash, or 43 for null;
        // with all fields null the running value goes 102, 6061, 357642, 21100921, 1244954382.
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $serialId = this.getSerialId();
        result = result * PRIME + ($serialId == null ? 43 : $serialId.hashCode());
        final Object $generatePrefix = this.getGeneratePrefix();
        result = result * PRIME + ($generatePrefix == null ? 43 : $generatePrefix.hashCode());
        final Object $generateValue = this.getGenerateValue();
        result = result * PRIME + ($generateValue == null ? 43 : $generateValue.hashCode());
        final Object $buyerCode = this.getBuyerCode();
        result = result * PRIME + ($buyerCode == null ? 43 : $buyerCode.hashCode());
        return result;
    }

    /**
     * Prints all five fields, writing null ones as "null".
     */
    public String toString() {
        return "CfcEncodedSerialGeneratePO(id=" + this.getId() + ", serialId=" + this.getSerialId() + ", generatePrefix=" + this.getGeneratePrefix() + ", generateValue=" + this.getGenerateValue() + ", buyerCode=" + this.getBuyerCode() + ")";
    }
}
