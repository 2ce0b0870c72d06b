// Stand-in for the native SessionParams library (libSessionParams) behind
// net.jalnero.xplatform.SessionParameters.initFromTLVData, which can't be had here. It reads the
// gateway's TLV answer (as the gateway stand-in writes it: a 2-byte type, a 2-byte length, then
// that many bytes of UTF-8 value, big-endian) into the session parameters.
package standin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.jalnero.xplatform.SessionParameters;

public final class SessionParamsLib {
    public static final int USER_NAME = 1;
    public static final int FULL_NAME = 2;
    public static final int START_URL = 3;
    public static final int BYOD_DEVICE_ID = 4;
    public static final int BYOD_URL = 5;
    public static final int VPN_ENABLED = 6;

    private SessionParamsLib() {
    }

    public static void initFromTLVData(SessionParameters params, byte[] tlv) {
        ByteBuffer bb = ByteBuffer.wrap(tlv);
        while (bb.remaining() >= 4) {
            int type = bb.getShort() & 0xFFFF;
            int length = bb.getShort() & 0xFFFF;
            if (length > bb.remaining()) {
                return; // a cut-off record ends the data
            }
            byte[] v = new byte[length];
            bb.get(v);
            String value = new String(v, StandardCharsets.UTF_8);
            switch (type) {
                case USER_NAME: params.setUserName(value); break;
                case FULL_NAME: params.setFullName(value); break;
                case START_URL: params.setStartURL(value); break;
                case BYOD_DEVICE_ID: params.setbyod_dev_id(value); break;
                case BYOD_URL: params.setbyod_url(value); break;
                case VPN_ENABLED: params.setVPNEnabled("1".equals(value)); break;
                default: break; // types this client doesn't know are skipped
            }
        }
    }

    /** One TLV record, as the gateway writes it. */
    public static byte[] record(int type, String value) {
        byte[] v = value.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + v.length).putShort((short) type).putShort((short) v.length).put(v).array();
    }
}
