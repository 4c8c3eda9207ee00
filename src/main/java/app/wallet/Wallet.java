package app.wallet;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Holds the in-memory master key and the wallet key in preferences, stored address plus doubly
 * encrypted private key.
 */
public final class Wallet {
    public final KeyEncryptor keyEncryptor;
    public final AddressCodec ecKeys = new AddressCodec();
    public final byte[] masterKey;
    public final SharedPreferences prefs;
    /**
     * Must come from the no-arg constructor, because encryptLocal casts backing to SecureRandom.
     */
    public final SecureStorage localStorage;
    public String address;

    public Wallet(Context context, KeyEncryptor keyEncryptor, byte[] masterKey) {
        this.localStorage = new SecureStorage();
        this.prefs = context.getSharedPreferences("telbeto_wallet", Context.MODE_PRIVATE);
        this.keyEncryptor = keyEncryptor;
        // The copy keeps later changes to the caller's array out of this wallet.
        this.masterKey = Arrays.copyOf(masterKey, masterKey.length);
        this.address = this.prefs.getString("address", null);
    }

    public final void importRecoveryKey(String recoveryKey) {
        // Trimming and upper-casing make the same key give the same private key whatever its case
        // or spacing.
        String upperCase = recoveryKey.trim().toUpperCase(Locale.US);
        if (upperCase.length() < 12) {
            throw new IllegalArgumentException("Invalid recovery key.");
        }
        byte[] bytes = "TelbetoCoin wallet recovery v1\n".concat(upperCase).getBytes(StandardCharsets.UTF_8);
        // Map the hash into the valid private key range of the curve
        BigInteger mod = new BigInteger(1, AddressCodec.sha256(bytes)).mod(ecKeys.curve.getN().subtract(AddressCodec.PRIVATE_KEY_MIN));
        // The result falls in [PRIVATE_KEY_MIN, n − 1].
        byte[] byteArray = mod.add(AddressCodec.PRIVATE_KEY_MIN).toByteArray();
        byte[] privateKey = new byte[32];
        int min = Math.min(byteArray.length, 32);
        // Left-pads to 32 bytes. A 33-byte result with a leading sign byte keeps its last 32
        // bytes; a 31-byte value gets one leading zero.
        System.arraycopy(byteArray, byteArray.length - min, privateKey, 32 - min, min);
        saveWallet(ecKeys.toAddress(privateKey), Arrays.copyOf(privateKey, 32));
    }

    public final String getAddress() {
        return address == null ? "No wallet created" : address;
    }

    public final boolean hasWallet() {
        // Both the address and the encrypted key must exist.
        return this.address != null && this.prefs.contains("encrypted_private_key");
    }

    public final void importWif(String wif) {
        String trim = wif == null ? "" : wif.trim();
        byte[] base58Decode = AddressCodec.base58Decode(trim);
        // 34 bytes are the prefix byte 198, a 32-byte key and the compression flag 1.
        if (base58Decode.length != 34 || (base58Decode[0] & 0xff) != 198 || base58Decode[33] != 1) {
            throw new IllegalArgumentException("Invalid Telbeto 4.0 compressed WIF private key.");
        }
        byte[] copyOfRange = Arrays.copyOfRange(base58Decode, 1, 33);
        saveWallet(ecKeys.toAddress(copyOfRange), copyOfRange);
    }

    public final byte[] loadPrivateKey() {
        String string = this.prefs.getString("encrypted_private_key", "");
        if (string.isEmpty()) {
            throw new IllegalStateException("No private key saved.");
        }
        // Unwraps in reverse order of saveWallet: first the local layer, then the master-key
        // layer.
        String decryptLocal = SecureStorage.decryptLocal(string);
        return KeyEncryptor.decryptWithKey(decryptLocal, this.masterKey);
    }

    public final void saveWallet(String address, byte[] privateKey) {
        String encryptWithKey = this.keyEncryptor.encryptWithKey(this.masterKey, privateKey);
        // apply() writes asynchronously. The in-memory address is updated only after the edit is
        // queued.
        this.prefs.edit().putString("address", address).putString("encrypted_private_key", this.localStorage.encryptLocal(encryptWithKey)).apply();
        this.address = address;
    }
}
