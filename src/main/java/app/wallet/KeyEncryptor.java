/*
 * Protects a random 32-byte master key with both a password and a recovery key, keeping salted
 * PBKDF2 hashes and two encrypted copies of the key in private shared preferences. saveAccount
 * writes the account once; decryptMasterKey then opens the password copy, and recoverAccount uses
 * the recovery copy to re-encrypt the key under a new password. Each copy is AES-GCM under a key
 * derived from its secret, carries its own salt and iteration count, and is then passed through
 * SecureStorage.encryptLocal. The class also serializes Bitcoin-style pay-to-public-key-hash
 * transactions.
 */
package app.wallet;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.telbeto.wallet.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;

public final class KeyEncryptor {
    /**
     * PBKDF2 iteration count written into every new hash record and v2 ciphertext; records without
     * a stored count are read with 120000.
     */
    static final int ITERATIONS = 310000;
    // The no-argument constructor keeps secp256k1 curve data in these same slots.
    public final Object prefs;
    public final Object secureRandom;
    public final Object keyHelper;

    /**
     * Puts an AddressCodec, the named-curve parameters and domain parameters built from that
     * curve's generator, order and cofactor into the three fields; the credential methods cast
     * these fields to other types and need the MainActivity instance.
     */
    public KeyEncryptor() {
        prefs = new AddressCodec();
        secureRandom = CustomNamedCurves.getByName("secp256k1");
        keyHelper = new ECDomainParameters(((X9ECParameters) secureRandom).getCurve(),
                ((X9ECParameters) secureRandom).getG(), ((X9ECParameters) secureRandom).getN(),
                ((X9ECParameters) secureRandom).getH());
    }

    /**
     * Fills the fields the credential methods use: a SecureRandom for salts, nonces and keys, a
     * SecureStorage for the local wrapping layer, and a private preferences file.
     */
    public KeyEncryptor(MainActivity activity) {
        secureRandom = new SecureRandom();
        keyHelper = new SecureStorage();
        prefs = activity.getSharedPreferences("telbeto_security", Context.MODE_PRIVATE);
    }

    /**
     * Only the password and recovery entries are checked; the email hash is not required, since
     * the unlock path handles accounts that lack one.
     */
    public boolean hasCredentials() {
        SharedPreferences preferences = (SharedPreferences) prefs;
        return preferences.contains("password_hash") && preferences.contains("recovery_hash")
                && preferences.contains("master_by_password") && preferences.contains("master_by_recovery");
    }

    public String setupAccount(String email, String password) {
        // The 18 random bytes give 36 hex digits; the first 24 are kept and grouped in sixes, for
        // example 0A1B2C-3D4E5F-60718A-9BACBD, and the dashes survive normalization.
        byte[] bytes = randomBytes(18);
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(String.format(Locale.US, "%02x", b));
        }
        String hex = out.toString().toUpperCase(Locale.US);
        return saveAccount(email, password, hex.substring(0, 6) + "-" + hex.substring(6, 12) + "-"
                + hex.substring(12, 18) + "-" + hex.substring(18, 24));
    }

    public String saveAccount(String email, String password, String recoveryKey) {
        // Refuses to overwrite an existing account, so a second setup on the same device fails
        // before anything is derived.
        if (hasCredentials()) throw new IllegalStateException("A user recovery key already exists on this device.");
        if (!normalizeEmail(email).matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) throw new IllegalArgumentException("Enter a valid email.");
        if (password.length() < 12) throw new IllegalArgumentException("Use at least 12 characters or a strong passphrase.");
        String normalizedRecoveryKey = normalizeRecoveryKey(recoveryKey);
        String emailSalt = Base64.encodeToString(randomBytes(16), Base64.NO_WRAP);
        String passwordSalt = Base64.encodeToString(randomBytes(16), Base64.NO_WRAP);
        String recoverySalt = Base64.encodeToString(randomBytes(16), Base64.NO_WRAP);
        // The master key is random and independent of both secrets; each secret only wraps its own
        // copy, which is what lets recovery replace the password later.
        byte[] master = randomBytes(32);
        SharedPreferences.Editor editor = ((SharedPreferences) prefs).edit()
                .putString("email_salt", emailSalt).putInt("email_iterations", ITERATIONS)
                .putString("email_hash", deriveKeyString(normalizeEmail(email), ITERATIONS, emailSalt))
                .putString("password_salt", passwordSalt).putInt("password_iterations", ITERATIONS)
                .putString("recovery_salt", recoverySalt).putInt("recovery_iterations", ITERATIONS)
                .putString("password_hash", deriveKeyString(password, ITERATIONS, passwordSalt))
                .putString("recovery_hash", deriveKeyString(normalizedRecoveryKey, ITERATIONS, recoverySalt))
                .putString("master_by_password", ((SecureStorage) keyHelper).encryptLocal(encryptWallet(password, master)))
                .putString("master_by_recovery", ((SecureStorage) keyHelper).encryptLocal(encryptWallet(normalizedRecoveryKey, master)));
        // commit writes synchronously and reports failure, so the recovery key is returned only
        // after the write succeeds.
        if (!editor.commit()) {
            throw new IllegalStateException("Unable to save secure login.");
        }
        return normalizedRecoveryKey;
    }

    public byte[] decryptMasterKey(String password) {
        // The hash check runs first, so a wrong password is reported as Invalid password rather
        // than as a decryption failure.
        if (!verifyHash(password, "password_hash", "password_salt")) throw new IllegalArgumentException("Invalid password.");
        return decryptProtected(password, SecureStorage.decryptLocal(((SharedPreferences) prefs).getString("master_by_password", "")));
    }

    public boolean recoverAccount(String email, String recoveryKey, String newPassword) {
        SharedPreferences preferences = (SharedPreferences) prefs;
        // The email is checked only when an email hash is stored. A mismatch returns false,
        // whereas a short new password throws.
        if (preferences.contains("email_hash") && !verifyHash(normalizeEmail(email), "email_hash", "email_salt")) return false;
        if (newPassword.length() < 12) throw new IllegalArgumentException("Use at least 12 characters or a strong passphrase.");
        String normalizedRecoveryKey = normalizeRecoveryKey(recoveryKey);
        if (!verifyHash(normalizedRecoveryKey, "recovery_hash", "recovery_salt")) return false;
        String normalizedRecoveryKey2 = normalizeRecoveryKey(normalizedRecoveryKey);
        if (!verifyHash(normalizedRecoveryKey2, "recovery_hash", "recovery_salt")) {
            throw new IllegalArgumentException("Invalid recovery key.");
        }
        // Only the password-side entries are replaced below; the recovery hash and
        // master_by_recovery stay as they were, so the same recovery key works again. apply writes
        // in the background.
        byte[] master = decryptProtected(normalizedRecoveryKey2, SecureStorage.decryptLocal(preferences.getString("master_by_recovery", "")));
        String passwordSalt = Base64.encodeToString(randomBytes(16), Base64.NO_WRAP);
        preferences.edit()
                .putString("password_salt", passwordSalt).putInt("password_iterations", ITERATIONS)
                .putString("password_hash", deriveKeyString(newPassword, ITERATIONS, passwordSalt))
                .putString("master_by_password", ((SecureStorage) keyHelper).encryptLocal(encryptWallet(newPassword, master)))
                .apply();
        return true;
    }

    public boolean verifyHash(String password, String hashKey, String saltKey) {
        // Null, empty or whitespace-only input never matches.
        if (password == null || password.trim().isEmpty()) return false;
        SharedPreferences preferences = (SharedPreferences) prefs;
        String saved = preferences.getString(hashKey, "");
        String salt = preferences.getString(saltKey, "");
        // Each hash key has its own stored iteration count; any other key maps to an empty name,
        // and a missing count falls back to 120000.
        String iterationsKey = "password_hash".equals(hashKey) ? "password_iterations"
                : "recovery_hash".equals(hashKey) ? "recovery_iterations"
                : "email_hash".equals(hashKey) ? "email_iterations" : "";
        String candidate = deriveKeyString(password, preferences.getInt(iterationsKey, 120000), salt);
        if (saved == null || candidate == null) return false;
        // Constant-time comparison so timing does not reveal how much of the hash matched.
        int diff = saved.length() ^ candidate.length();
        int max = Math.max(saved.length(), candidate.length());
        for (int i = 0; i < max; i++) {
            char left = i < saved.length() ? saved.charAt(i) : 0;
            char right = i < candidate.length() ? candidate.charAt(i) : 0;
            diff |= left ^ right;
        }
        return diff == 0;
    }

    public String encryptWallet(String password, byte[] plain) {
        String salt = Base64.encodeToString(randomBytes(16), Base64.NO_WRAP);
        byte[] key = deriveKey(password, ITERATIONS, salt);
        // Produces v2:310000:salt:nonce:ciphertext with a fresh salt on each call, so encrypting
        // the same secret and data twice gives different strings.
        return "v2:" + ITERATIONS + ":" + salt + ":"
                + encryptWithKey(key, plain);
    }

    public static byte[] decryptProtected(String password, String value) {
        // The limit of 4 keeps the payload whole: v2:310000:S:N:C splits into v2, 310000, S and
        // N:C, and decryptWithKey splits N:C again.
        String[] parts = value.split(":", 4);
        if (parts.length == 4 && "v2".equals(parts[0])) {
            byte[] key = deriveKey(password, Integer.parseInt(parts[1]), parts[2]);
            return decryptWithKey(parts[3], key);
        }
        // Older format: salt and payload only, with a fixed iteration count.
        String[] old = value.split(":", 2);
        if (old.length != 2) throw new IllegalStateException("Protected data is damaged.");
        byte[] key = deriveKey(password, 120000, old[0]);
        return decryptWithKey(old[1], key);
    }

    public static byte[] deriveKey(String password, int iterations, String saltBase64) {
        try {
            byte[] salt = Base64.decode(saltBase64, Base64.NO_WRAP);
            // Asks for 256 bits of output, so the key is 32 bytes and AES runs as AES-256.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new IllegalStateException("Unable to protect credentials.", e);
        }
    }

    /**
     * Returns the 32-byte key as 44 Base64 characters, the form stored for the password, recovery
     * and email hashes.
     */
    public static String deriveKeyString(String password, int iterations, String saltBase64) {
        return Base64.encodeToString(deriveKey(password, iterations, saltBase64), Base64.NO_WRAP);
    }

    public String encryptWithKey(byte[] key, byte[] plain) {
        try {
            // Uses a new random 12-byte nonce on each call, and GCM appends a 128-bit tag to the
            // ciphertext. The output is the nonce and the ciphertext in Base64, joined by a colon.
            byte[] nonce = randomBytes(12);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            byte[] encrypted = cipher.doFinal(plain);
            return Base64.encodeToString(nonce, Base64.NO_WRAP) + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to encrypt wallet data.", e);
        }
    }

    public static byte[] decryptWithKey(String value, byte[] key) {
        try {
            String[] parts = value.split(":", 2);
            // This throw sits inside the try, so it is caught below and rethrown as Unable to
            // decrypt wallet data with it as the cause. A wrong key fails the GCM tag check and
            // takes the same path.
            if (parts.length != 2) throw new IllegalStateException("Encrypted wallet data is damaged.");
            byte[] nonce = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(parts[1], Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to decrypt wallet data.", e);
        }
    }

    public byte[] randomBytes(int length) {
        byte[] out = new byte[length];
        ((SecureRandom) secureRandom).nextBytes(out);
        return out;
    }

    public static String normalizeEmail(String email) {
        // Trims and lower-cases with a fixed locale, so the same address always hashes the same
        // way; null becomes an empty string.
        return email == null ? "" : email.trim().toLowerCase(Locale.US);
    }

    public static String normalizeRecoveryKey(String recoveryKey) {
        // Removes spaces but keeps dashes: ' ab12cd ef3456 ' becomes AB12CDEF3456, exactly 12
        // characters and the shortest length accepted.
        String normalized = recoveryKey == null ? "" : recoveryKey.trim().toUpperCase(Locale.US).replace(" ", "");
        if (normalized.length() < 12) {
            throw new IllegalArgumentException("Invalid recovery key.");
        }
        return normalized;
    }

    public static byte[] p2pkhScript(byte[] hash160) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x76); // OP_DUP
        out.write(0xa9); // OP_HASH160
        // This fixed push length expects hash160 to be 20 bytes, which gives a 25-byte script.
        out.write(0x14); // push 20-byte hash
        out.write(hash160, 0, hash160.length);
        out.write(0x88); // OP_EQUALVERIFY
        out.write(0xac); // OP_CHECKSIG
        return out.toByteArray();
    }

    public static byte[] serializeTransaction(List<Utxo> utxos, byte[][] signatures,
                                              int signatureIndex, byte[] publicKey, byte[] recipientPubKeyHash,
                                              byte[] changePubKeyHash, long amount, long change) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Writes version 1, input count, inputs, output count, outputs and lock time 0, with
            // all integers little-endian.
            writeUint32(out, 1);
            writeVarInt(out, utxos.size());
            for (int i = 0; i < utxos.size(); i++) {
                Utxo utxo = utxos.get(i);
                String id = utxo.txid.trim();
                if (id.length() != 64) throw new IllegalArgumentException("TXID must be 64 hex characters.");
                // Each pair of hex digits becomes one byte, then the 32 bytes are reversed, so a
                // TXID shown as 00…01 is written starting with 01; a non-hex digit throws
                // NumberFormatException.
                byte[] bytes = new byte[id.length() / 2];
                for (int c = 0; c < bytes.length; c++) {
                    bytes[c] = (byte) Integer.parseInt(id.substring(c * 2, c * 2 + 2), 16);
                }
                byte[] internal = new byte[bytes.length];
                for (int c = 0; c < bytes.length; c++) {
                    internal[c] = bytes[bytes.length - 1 - c];
                }
                out.write(internal);
                writeUint32(out, utxo.vout);
                // A signatureIndex of 0 or more builds the form for signing one input: that input
                // carries publicKey and the others are empty. A negative index builds the final
                // form, where input i carries signatures[i], or nothing if that is null.
                byte[] script = signatureIndex >= 0
                        ? (i == signatureIndex ? publicKey : new byte[0])
                        : (signatures[i] == null ? new byte[0] : signatures[i]);
                writeVarInt(out, script.length);
                out.write(script);
                writeUint32(out, 0xffffffffL);
            }
            // A change output is added only when change is positive, so zero change gives a single
            // output.
            writeVarInt(out, change > 0 ? 2 : 1);
            writeOutput(out, amount, p2pkhScript(recipientPubKeyHash));
            if (change > 0) {
                writeOutput(out, change, p2pkhScript(changePubKeyHash));
            }
            writeUint32(out, 0);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to serialize transaction.", e);
        }
    }

    public static void writeOutput(ByteArrayOutputStream out, long amount, byte[] script) throws IOException {
        // Writes eight bytes, lowest first: an amount of 1000 becomes e8 03 00 00 00 00 00 00.
        for (int i = 0; i < 8; i++) out.write((int) ((amount >> (i * 8)) & 0xff));
        writeVarInt(out, script.length);
        out.write(script);
    }

    /**
     * Writes the low 32 bits, lowest byte first; 1 becomes 01 00 00 00.
     */
    public static void writeUint32(ByteArrayOutputStream out, long value) {
        out.write((int) (value & 0xff));
        out.write((int) ((value >> 8) & 0xff));
        out.write((int) ((value >> 16) & 0xff));
        out.write((int) ((value >> 24) & 0xff));
    }

    public static void writeVarInt(ByteArrayOutputStream out, long value) {
        // Values below 0xfd take one byte; 300 becomes fd 2c 01; from 0x10000 up, fe is followed
        // by four bytes.
        if (value < 0xfd) out.write((int) value);
        else if (value <= 0xffff) {
            out.write(0xfd);
            out.write((int) (value & 0xff));
            out.write((int) ((value >> 8) & 0xff));
        } else {
            out.write(0xfe);
            writeUint32(out, value);
        }
    }
}
