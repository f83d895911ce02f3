/*
 * Produces the MD5 digest of a string's UTF-8 bytes as 32 lowercase hex characters, with two hex
 * digits for each of the 16 digest bytes.
 */
package kd.fi.gl.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要（签名用）
 */
public class MD5 {

    private MD5() {
    }

    /**
     * @return 字符串 UTF-8 字节的 MD5 摘要，32 位小写十六进制
     */
    public static String md5crypt(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // The high nibble is masked with 0xF so sign extension cannot leak through; for
                // example, byte -1 (0xFF) gives 'f' and 'f', and 0x05 keeps its leading zero as
                // "05". Character.forDigit returns lowercase letters.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
