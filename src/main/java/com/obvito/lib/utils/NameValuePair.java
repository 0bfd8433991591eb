/*
 * Holds a mutable, serializable pair of strings, where two pairs are equal when both name and
 * value match, nulls included, and the hash agrees with that equality.
 */
package com.obvito.lib.utils;

import java.io.Serializable;

/**
 * <p/>
 * Field参数对
 */
public class NameValuePair implements Serializable {
    private String name = null;
    private String value = null;

    public NameValuePair() {
        this(null, null);
    }

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Compares name and value with null equal only to null, so ("a", null) equals ("a", null) but
     * not ("a", "").
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        } else {
            if (!(obj instanceof NameValuePair)) {
                return false;
            } else {
                NameValuePair nvpair = (NameValuePair) obj;
                return ((this.name == null ? nvpair.name == null : this.name.equals(nvpair.name)) && (this.value == null ? nvpair.value == null : this.value.equals(nvpair.value)));
            }
        }
    }

    /**
     * 返回名称
     *
     * @return String
     */
    public String getName() {
        return this.name;
    }

    /**
     * 返回参数对的值
     *
     * @return String
     */
    public String getValue() {
        return this.value;
    }

    /**
     * XORs the class hash with each field's hash, counting null as 0; because the setters change
     * these fields, a pair held in a hash-based collection must not be modified.
     */
    public int hashCode() {
        int hash = getClass().hashCode();
        hash ^= (this.name == null ? 0 : this.name.hashCode());
        hash ^= (this.value == null ? 0 : this.value.hashCode());
        return hash;
    }

    /**
     * 设置名称
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 设置参数对的值
     *
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String toString() {
        return "name=" + this.name + ", value=" + this.value;
    }
}
