package com.selderix.utils.tlv;

import com.selderix.utils.ByteUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the TLV data of a reply: a one-byte tag, a one-byte length, then that many value bytes.
 */
public class TLVTools {

    /**
     * The items of hex in order; null when an item's length runs past the end.
     */
    public List<TLV> unpack(String hex) {
        byte[] data = ByteUtil.hexString2Bytes(hex);
        List<TLV> list = new ArrayList<>();
        int offset = 0;
        while (offset < data.length) {
            // A lone tag byte with no length byte also gives null.
            if (offset + 2 > data.length) {
                return null;
            }
            // Unsigned, so 0x80 means 128 value bytes, not -128.
            int len = data[offset + 1] & 0xFF;
            if (offset + 2 + len > data.length) {
                return null;
            }
            byte[] value = new byte[len];
            System.arraycopy(data, offset + 2, value, 0, len);
            list.add(new TLV(ByteUtil.bytes2HexString(new byte[]{data[offset]}), ByteUtil.bytes2HexString(value)));
            // "D00132D1020E10..." moves 3 bytes, then 4 bytes.
            offset += 2 + len;
        }
        return list;
    }

    /**
     * The value of the first item tagged tag, as hex; null when there is none.
     */
    public String TLV_Find(String tag, String hex) {
        List<TLV> list = unpack(hex);
        if (list != null) {
            for (TLV tlv : list) {
                // Case-insensitive: "d1" finds "D1". Malformed data gives null, as if the tag were
                // absent.
                if (tlv.getTag().equalsIgnoreCase(tag)) {
                    return tlv.getValue();
                }
            }
        }
        return null;
    }
}
