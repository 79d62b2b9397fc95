/*
 * Computes AES-CMAC over byte arrays with the JDK's AES cipher and uses it to derive a mesh
 * network ID from a network key. deriveNetworkId chains three CMAC calls, each keyed by the result
 * of the one before, and cmac relies on shiftXor to make its two subkeys.
 */
package tw.com.jalvibex.meshprovisioner.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BytesUtil {

    /**
     * The network ID of a network key: the mesh key derivation k3 (8 bytes), the low 64 bits of
     * AES-CMAC(AES-CMAC(s1("smk3"), key), "id64" || 0x01).
     */
    public static byte[] deriveNetworkId(byte[] networkKey) {
        // The salt step is the CMAC of the ASCII text under a 16-byte key of zeros.
        byte[] salt = cmac(new byte[16], "smk3".getBytes(StandardCharsets.US_ASCII));
        byte[] t = cmac(salt, networkKey);
        byte[] result = cmac(t, new byte[]{'i', 'd', '6', '4', 0x01});
        // Bytes 8 to 15 of the 16-byte MAC are its low 64 bits, which form the network ID.
        return Arrays.copyOfRange(result, 8, 16);
    }

    /** AES-CMAC (RFC 4493). */
    static byte[] cmac(byte[] key, byte[] message) {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // k1 is the encryption of a zero block put through shiftXor, and k2 is k1 put through
            // shiftXor again.
            byte[] k1 = shiftXor(aes.doFinal(new byte[16]));
            byte[] k2 = shiftXor(k1);
            // An empty message still takes one block; e.g. 5 bytes give 1 block, 32 give 2 and 33
            // give 3.
            int blocks = Math.max(1, (message.length + 15) / 16);
            // Only a nonempty message that ends on a block boundary is complete and masked with
            // k1; otherwise the last block is padded with 0x80 and then zeros and masked with k2.
            boolean complete = message.length > 0 && message.length % 16 == 0;
            byte[] last = new byte[16];
            int offset = (blocks - 1) * 16;
            for (int i = 0; i < 16; i++) {
                if (offset + i < message.length) last[i] = message[offset + i];
                else if (offset + i == message.length) last[i] = (byte) 0x80;
                last[i] ^= complete ? k1[i] : k2[i];
            }
            byte[] x = new byte[16];
            // CBC chaining over every block but the last, starting from a zero vector.
            for (int b = 0; b < blocks - 1; b++) {
                for (int i = 0; i < 16; i++) x[i] ^= message[b * 16 + i];
                x = aes.doFinal(x);
            }
            for (int i = 0; i < 16; i++) x[i] ^= last[i];
            return aes.doFinal(x);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] shiftXor(byte[] in) {
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Shifts the 128-bit value left by one bit, carrying each byte's top bit in from the
            // next byte.
            out[i] = (byte) ((in[i] << 1) | (i < 15 ? (in[i + 1] & 0xff) >> 7 : 0));
        }
        // When the bit shifted out of the top was set, 0x87 is XORed into the last byte, as RFC
        // 4493 subkey generation requires.
        if ((in[0] & 0x80) != 0) out[15] ^= (byte) 0x87;
        return out;
    }
}
