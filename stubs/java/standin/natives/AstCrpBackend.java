// Stand-in for the native library astcrp (not served here): the Java side of its JNI trampolines (stubs/native/astcrp.c).
package standin.natives;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.sylenix.assistant.classes.AstCrpParam;
import ru.sylenix.assistant.classes.AstCrpShareItem;

/**
 * Keys per peer (Hwid, compared without spaces): AES/CTR with the first 16 bytes of SHA-256 of the key
 * string; Encrypt writes a random 16-byte IV before the cipher text, Decrypt reads it back.
 */
public final class AstCrpBackend {
    static final int IV_LENGTH = 16;
    static final Map<String, SecretKeySpec[]> keys = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    private AstCrpBackend() {
    }

    public static String getVersion() {
        return "1.0";
    }

    public static void AddKeys(AstCrpShareItem item) {
        if (item == null || item.Hwid == null) {
            return;
        }
        keys.put(Frame.bareId(item.Hwid), new SecretKeySpec[] {key(item.EncKey), key(item.DecKey)});
    }

    public static int Encrypt(AstCrpParam param) {
        SecretKeySpec[] pair = param == null ? null : keys.get(Frame.bareId(param.Hwid));
        if (pair == null || param.InBuf == null) {
            return 1;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, pair[0], new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(param.InBuf);
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, result, IV_LENGTH, body.length);
            param.OutBuf = result;
            return 0;
        } catch (GeneralSecurityException e) {
            return 2;
        }
    }

    public static int Decrypt(AstCrpParam param) {
        SecretKeySpec[] pair = param == null ? null : keys.get(Frame.bareId(param.Hwid));
        if (pair == null || param.InBuf == null || param.InBuf.length < IV_LENGTH) {
            return 1;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, pair[1], new IvParameterSpec(param.InBuf, 0, IV_LENGTH));
            param.OutBuf = cipher.doFinal(param.InBuf, IV_LENGTH, param.InBuf.length - IV_LENGTH);
            return 0;
        } catch (GeneralSecurityException e) {
            return 2;
        }
    }

    static SecretKeySpec key(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
