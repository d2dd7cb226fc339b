/*
 * Holds one entry whose key is fixed when the entry is built, while its value can be replaced with
 * setValue.
 */
package com.ef.azjl.model;

/**
 * One key=value entry of a .prop file.
 */
public class BuildInfo {
    private String key;
    private String value;

    public BuildInfo(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
