package com.selderix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selderix.utils.tlv.TLVTools;

import org.junit.Test;

/**
 * The frame rules that every reply is checked by. The stand-in sled computes its CRCs with the
 * same ByteUtil, so these hold them to the request frames that RfidReaderMange sends as given.
 */
public class FrameRulesTest {

    @Test
    public void crcOfLengthAndPayloadMatchesTheRequestFrames() {
        String[] frames = {"02699601CEE802001501", "02699601862902000902", "02699601C62802000901",
                "026996010EB802001400", "02699601CF7802001401"};
        for (String frame : frames) {
            // Hex 8 to 12 is the CRC, taken over the length and payload from hex 12: "02001501"
            // gives "CEE8".
            assertEquals(frame, frame.substring(8, 12), ByteUtil.CrcCall(ByteUtil.hexString2Bytes(frame.substring(12))));
        }
    }

    @Test
    public void tlvFindsTagsAndRefusesItemsThatRunPastTheEnd() {
        TLVTools tools = new TLVTools();
        String battery = "D00132D1020E10D20101";
        assertEquals(3, tools.unpack(battery).size());
        assertEquals("0E10", tools.TLV_Find("D1", battery));
        assertEquals("01", tools.TLV_Find("D2", battery));
        assertNull(tools.TLV_Find("D3", battery));
        // D0 claims 5 value bytes but only 1 follows, so the result is null, not a partial list.
        assertNull(tools.unpack("D00532"));
    }
}
