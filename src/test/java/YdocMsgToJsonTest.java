/*
 * Checks ydocMsgToJson.convert on a compact binary message, on a semicolon-separated plain
 * message, and on inputs too short to hold a record.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class YdocMsgToJsonTest {
    // 0x01 0x02: +2 h; 0x12 0x96 0x01: P01 += 150/10^2; 0x29 0x19: P02 -= 25/10; 0x05: +1 h fixed step; 0x12 0x32: P01 += 0.5
    static final byte[] COMPACT = {0x01, 0x02, 0x12, (byte) 0x96, 0x01, 0x29, 0x19, 0x05, 0x12, 0x32};

    @Test
    void compactMessageGivesRecordsChannelsAndFts() {
        // Traced: +2 h gives 02:00, with P01 = 150/100 = 1.5 and P02 = -25/10 = -2.5. The fixed
        // step gives 03:00, with P01 = 1.5 + 0.5 = 2.0 and no P02.
        JSONObject json = ydocMsgToJson.convert(COMPACT);
        assertEquals(List.of(Map.of("$ts", "170101020000", "P01", "1.5", "P02", "-2.5"),
                             Map.of("$ts", "170101030000", "P01", "2.0")), json.get("data"));
        assertEquals(List.of(Map.of("code", "P01", "name", "P01"), Map.of("code", "P02", "name", "P02")), json.get("channels"));
        assertEquals("1483239600", json.get("fts")); // 2017-01-01 03:00:00 UTC
    }

    @Test
    void plainTextMessageGivesItsRecord() {
        // The trailing X has no value, so the record keeps only the T and H pairs.
        JSONObject json = ydocMsgToJson.convert("x;170101120000;T;21.5;H;40;X".getBytes());
        assertEquals(List.of(Map.of("$ts", "170101120000", "T", "21.5", "H", "40")), json.get("data"));
        assertEquals(Map.of("msgfmt", "plain"), json.get("device"));
    }

    @Test
    void emptyOrTooShortMessagesGiveNull() {
        assertNull(ydocMsgToJson.convert(new byte[0]));
        // A String argument is accepted too; an empty one also gives null.
        assertNull(ydocMsgToJson.convert(""));
        assertNull(ydocMsgToJson.convert("x;170101120000".getBytes()));
        assertNull(ydocMsgToJson.convert(new byte[] {0x12, 0x05})); // a channel value but no timestamp header
    }
}
