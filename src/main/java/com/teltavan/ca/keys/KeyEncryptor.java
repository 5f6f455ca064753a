/*
 * Encrypts single values under the CA password and re-protects stored PKCS#12 data when that
 * password changes. Each encrypt derives a fresh key from a random salt with PBKDF2-HMAC-SHA256
 * and seals the value with AES-GCM. It stores salt, IV and ciphertext together in one Base64
 * string, which decrypt splits again using the same fixed lengths. A password change runs through
 * CaCertificate.updatePassword for the CA record and for every user's records, then writes each
 * changed record back through CaRepository.
 */
package com.teltavan.ca.keys;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.teltavan.crypto.SecureRandomProvider;
import com.teltavan.issuance.CaCertificate;
import com.teltavan.issuance.CertificateList;
import com.teltavan.user.CaAccessException;
import com.teltavan.user.ProfileRegistry;
import com.teltavan.user.UserRecord;
import com.teltavan.user.repository.CaRepository;
import com.teltavan.util.AppLogger;

/**
 * Protects values with the CA password (PBKDF2 and AES-GCM) and moves protected data from one CA
 * password to another.
 */
public class KeyEncryptor {
    /**
     * The layout has no length fields, so changing SALT_LENGTH, IV_LENGTH or ITERATIONS makes
     * every value stored earlier undecryptable.
     */
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 65536;

    /** Returns the Base64 of salt, IV and ciphertext of the value; null when encryption fails. */
    public String encrypt(char[] password, char[] value) {
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        // A new salt and IV on every call means encrypting the same value twice gives different
        // strings.
        SecureRandomProvider.getInstance().getSecureRandom().nextBytes(salt);
        SecureRandomProvider.getInstance().getSecureRandom().nextBytes(iv);
        ByteBuffer plain = StandardCharsets.UTF_8.encode(CharBuffer.wrap(value));
        // The encoder's backing array can be longer than the content, so only position to limit is
        // copied.
        byte[] plainBytes = Arrays.copyOfRange(plain.array(), plain.position(), plain.limit());
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(plainBytes);
            // The GCM output includes a 16-byte tag. For example, a 5-byte value gives 16 + 12 + 5
            // + 16 = 49 bytes, which becomes 68 Base64 characters.
            ByteBuffer out = ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + encrypted.length);
            out.put(salt).put(iv).put(encrypted);
            return Base64.getEncoder().encodeToString(out.array());
        } catch (GeneralSecurityException e) {
            AppLogger.getLogger().severe("Unable to encrypt a value: " + e.getMessage());
            return null;
        } finally {
            // The plaintext bytes are zeroed in both buffers even when encryption fails.
            Arrays.fill(plainBytes, (byte) 0);
            Arrays.fill(plain.array(), (byte) 0);
        }
    }

    /** Returns the value that {@link #encrypt} protected; throws for a wrong password. */
    public char[] decrypt(char[] password, String value) throws CaAccessException {
        try {
            byte[] data = Base64.getDecoder().decode(value);
            byte[] salt = Arrays.copyOfRange(data, 0, SALT_LENGTH);
            byte[] iv = Arrays.copyOfRange(data, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
            // GCM checks the tag during doFinal, so a wrong password or altered data throws
            // AEADBadTagException here, and it becomes a CaAccessException.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, password, salt, iv)
                    .doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
            CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
            Arrays.fill(plain, (byte) 0);
            char[] result = Arrays.copyOfRange(chars.array(), chars.position(), chars.limit());
            Arrays.fill(chars.array(), '\0');
            return result;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CaAccessException("Unable to decrypt the value with the CA password.", e);
        }
    }

    private Cipher cipher(int mode, char[] password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        // Derives a 256-bit AES key, and GCM uses a 128-bit tag.
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        // Clears only the spec's own copy of the password; the caller's array is left as it was.
        spec.clearPassword();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // SecretKeySpec keeps its own copy of the key bytes, so zeroing the derived array after
        // init does not affect the cipher.
        Arrays.fill(key, (byte) 0);
        return cipher;
    }

    /** Re-protects every user certificate's PKCS#12 data from the old CA password to the new one. */
    public void reencrypt(char[] oldPassword, char[] newPassword) {
        ProfileRegistry registry = ProfileRegistry.getInstance();
        // Locks the registry first and then each user's list, in that order, while iterating, so
        // records are not changed underneath the loop.
        synchronized (registry) {
            for (UserRecord user : registry) {
                CertificateList certificates = user.getCertificates();
                synchronized (certificates) {
                    for (CaCertificate certificate : certificates) {
                        // Returns false for records without PKCS#12 data or whose data the old
                        // password does not open; such records are not written.
                        if (certificate.updatePassword(oldPassword, newPassword)) {
                            CaRepository.getInstance().update(certificate);
                        }
                    }
                }
            }
        }
    }

    /** Re-protects the CA record's PKCS#12 data, then every user certificate's, under the new password. */
    public void changePassword(char[] oldPassword, char[] newPassword, CaCertificate ca) {
        // The CA record's result does not stop the user pass; every user record is still tried
        // with the same passwords.
        if (ca.updatePassword(oldPassword, newPassword)) {
            CaRepository.getInstance().update(ca);
        }
        reencrypt(oldPassword, newPassword);
    }
}
