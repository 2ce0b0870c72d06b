// Stand-in for the native SessionParams library (libSessionParams) behind
// net.jalnero.xplatform.SessionParameters.initFromTLVData, which can't be had here. It reads the
// gateway's TLV answers (device registration, mobile_params.cgi), as the gateway stand-in writes them: a 2-byte type, a 2-byte length, then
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
    public static final int CERT_HASH = 7;       // MD5 of the gateway's certificate, hex
    public static final int FIRST_ACCESS = 8;    // seconds
    public static final int MAX_TIMEOUT = 9;     // seconds
    public static final int TIME_DIFF = 10;      // gateway clock minus client clock, seconds
    public static final int ROLE_BOOKMARK = 11;  // name, newline, URL
    public static final int CERT_SHA256 = 12;    // SHA-256 of the gateway's certificate, hex (the tunnel checks it)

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
                case CERT_HASH: params.setCertHashStr(value); break;
                case FIRST_ACCESS: params.setFirstAccess(Long.parseLong(value)); break;
                case MAX_TIMEOUT: params.setMaxTimeout(Long.parseLong(value)); break;
                case TIME_DIFF: params.setTimeDiff(Integer.parseInt(value)); break;
                case CERT_SHA256: setField(params, "m_SHA256hashStr", value); break;
                case ROLE_BOOKMARK: {
                    int nl = value.indexOf('\n');
                    params.getRoleBookmarks().add(new net.jalnero.xplatform.SessionWebBookmark(
                            value.substring(0, nl), value.substring(nl + 1), value.substring(nl + 1), ""));
                    break;
                }
                default: break; // types this client doesn't know are skipped
            }
        }
    }

    /** The library fills fields that have no Java setter, as native code does. */
    private static void setField(SessionParameters params, String name, String value) {
        try {
            java.lang.reflect.Field f = SessionParameters.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(params, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One TLV record, as the gateway writes it. */
    public static byte[] record(int type, String value) {
        byte[] v = value.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + v.length).putShort((short) type).putShort((short) v.length).put(v).array();
    }
}
