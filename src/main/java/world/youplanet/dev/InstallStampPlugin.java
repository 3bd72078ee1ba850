package world.youplanet.dev;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads an install stamp embedded in the APK Signing Block as an
 * ID-value pair (id 0x79706C31). A missing or malformed stamp is
 * reported as null.
 */
@CapacitorPlugin(name = "InstallStamp")
public class InstallStampPlugin extends Plugin {
    private static final int ID = 0x79706C31;
    private static final byte[] MAGIC =
            "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    @PluginMethod
    public void get(PluginCall call) {
        final JSObject out = new JSObject();
        String stamp = null;
        try {
            stamp = read(getContext().getApplicationInfo().sourceDir);
        } catch (Exception ignored) {
            // Unreadable path / corrupt block: report absent.
        }
        out.put("stamp", stamp);
        call.resolve(out);
    }

    // Walks: EOCD (cd offset) -> APK Sig Block footer (magic) ->
    // block-size header -> pairs -> stamp pair -> token bytes.
    static String read(String apkPath) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(apkPath, "r")) {
            long flen = f.length();
            // 54 bytes is the smallest file checked: 22-byte EOCD plus the 32 bytes demanded
            // before the CD.
            if (flen < 54) return null;
            // Locate the EOCD (fixed 22 bytes + variable comment) by
            // scanning the tail for its signature; the comment length
            // must reach exactly to the end of the file.
            int tail = (int) Math.min(flen, 65557L);
            byte[] t = new byte[tail];
            f.seek(flen - tail);
            f.readFully(t);
            ByteBuffer tb = ByteBuffer.wrap(t).order(ByteOrder.LITTLE_ENDIAN);
            int eocd = -1;
            for (int i = t.length - 22; i >= 0; i--) {
                if (tb.getInt(i) == 0x06054b50
                        && i + 22 + (tb.getShort(i + 20) & 0xffff) == t.length) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) return null;
            // Masked to read the 32-bit field as unsigned.
            long cdOffset = tb.getInt(eocd + 16) & 0xffffffffL;
            // The APK Signing Block ends right where the CD starts:
            // last 24 bytes = blockSize(8) + magic(16).
            if (cdOffset < 32) return null;
            byte[] footer = new byte[24];
            f.seek(cdOffset - 24);
            f.readFully(footer);
            for (int i = 0; i < 16; i++) {
                if (footer[8 + i] != MAGIC[i]) return null;
            }
            long blockSize = ByteBuffer.wrap(footer, 0, 8)
                    .order(ByteOrder.LITTLE_ENDIAN).getLong();
            long blockStart = cdOffset - blockSize;
            // The 16 MiB cap bounds the allocation below; blockStart - 8 must stay in the file for
            // the leading size header.
            if (blockSize < 24 || blockSize > (1 << 24) || blockStart - 8 < 0) {
                return null;
            }
            // blockSize excludes the leading size header; the pairs area
            // is blockSize minus the trailing size (8) and magic (16).
            byte[] blockMid = new byte[(int) (blockSize - 24)];
            f.seek(blockStart);
            f.readFully(blockMid);
            ByteBuffer pairs = ByteBuffer.wrap(blockMid).order(ByteOrder.LITTLE_ENDIAN);
            while (pairs.remaining() >= 12) {
                long len = pairs.getLong();
                // Each pair is an 8-byte length covering the 4-byte id plus value; a length past
                // the remaining bytes ends the scan as absent.
                if (len < 4 || len > pairs.remaining()) return null;
                int id = pairs.getInt();
                int vlen = (int) (len - 4);
                if (id == ID) {
                    // Only a value of 1 to 256 bytes is accepted; anything else reports null.
                    if (vlen <= 0 || vlen > 256) return null;
                    byte[] v = new byte[vlen];
                    pairs.get(v);
                    return new String(v, StandardCharsets.US_ASCII);
                }
                ((Buffer) pairs).position(pairs.position() + vlen);
            }
            return null;
        }
    }
}
