/*
 * Packs and unpacks the relay's binary frames. build writes a type byte, a fixed sixteen-byte ID
 * field and a big-endian length in front of a slice of payload. parse reverses this into a
 * FrameData and copes with lengths that disagree with the data.
 */
package com.almelia.lanproxy;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Binary frame codec compatible with the MQN LAN Proxy server relay.
 *
 * <pre>
 * Header (21 bytes):
 *   [0]       type    1 byte:  16 = host→clients, 32 = client→host
 *   [1–16]    ID      16 bytes ASCII, null-padded
 *   [17–20]   length  4 bytes big-endian
 *   [21+]     payload raw Minecraft TCP bytes
 * </pre>
 */
public final class FrameCodec {

    public static final int HOST_TO_CLIENTS = 16;
    public static final int CLIENT_TO_HOST  = 32;

    private static final int CLIENT_ID_LEN = 16;
    /**
     * Always 21: one type byte, sixteen ID bytes and four length bytes.
     */
    private static final int HEADER_LEN    = 1 + CLIENT_ID_LEN + 4;

    private FrameCodec() {}

    /**
     * Requires 0 <= len <= payload.length, and only the first len bytes are copied, so a reused
     * read buffer can be passed with its read count. IDs longer than sixteen ASCII bytes are cut
     * and shorter ones are zero-padded: "abc" fills bytes 1 to 3 and leaves zeros in 4 to 16.
     */
    public static byte[] build(int type, String clientId, byte[] payload, int len) {
        byte[] frame = new byte[HEADER_LEN + len];
        frame[0] = (byte) (type & 0xFF);

        byte[] idBytes = clientId.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < CLIENT_ID_LEN; i++) {
            frame[1 + i] = i < idBytes.length ? idBytes[i] : 0;
        }

        // For len = 300 the four bytes are 0, 0, 1, 44.
        frame[17] = (byte) ((len >>> 24) & 0xFF);
        frame[18] = (byte) ((len >>> 16) & 0xFF);
        frame[19] = (byte) ((len >>> 8) & 0xFF);
        frame[20] = (byte) (len & 0xFF);

        System.arraycopy(payload, 0, frame, HEADER_LEN, len);
        return frame;
    }

    public static FrameData parse(byte[] data) {
        if (data.length < HEADER_LEN) return null;

        int type = data[0] & 0xFF;

        StringBuilder sb = new StringBuilder(CLIENT_ID_LEN);
        for (int i = 1; i <= CLIENT_ID_LEN; i++) {
            byte b = data[i];
            // The first zero byte ends the ID, so padding is dropped; a full sixteen-byte ID has
            // no terminator and is read to the end of the field.
            if (b == 0) break;
            sb.append((char) (b & 0xFF));
        }

        int len = ((data[17] & 0xFF) << 24) |
                  ((data[18] & 0xFF) << 16) |
                  ((data[19] & 0xFF) << 8)  |
                   (data[20] & 0xFF);
        // A length that is negative or runs past the data is replaced by whatever follows the
        // header: a 30-byte frame claiming 100 yields 9 payload bytes.
        if (len < 0 || HEADER_LEN + len > data.length) {
            len = data.length - HEADER_LEN;
        }

        byte[] payload = Arrays.copyOfRange(data, HEADER_LEN, HEADER_LEN + len);
        return new FrameData(type, sb.toString(), payload);
    }

    /**
     * Fields are final, and payload is a new array from copyOfRange, independent of the array
     * passed to parse.
     */
    public static final class FrameData {
        public final int    type;
        public final String clientId;
        public final byte[] payload;

        FrameData(int type, String clientId, byte[] payload) {
            this.type     = type;
            this.clientId = clientId;
            this.payload  = payload;
        }
    }
}
