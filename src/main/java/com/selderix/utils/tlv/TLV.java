package com.selderix.utils.tlv;

/**
 * One tag-length-value item of a reply, tag and value as upper-case hex.
 */
public class TLV {

    /**
     * One byte, so always two hex digits, e.g. "D1".
     */
    private final String tag;
    private final String value;

    public TLV(String tag, String value) {
        this.tag = tag;
        this.value = value;
    }

    public String getTag() {
        return tag;
    }

    public String getValue() {
        return value;
    }
}
