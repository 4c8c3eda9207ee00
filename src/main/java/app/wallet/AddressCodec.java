/*
 * Derives wallet addresses from secp256k1 private keys and converts them to and from Base58Check
 * text. A private key becomes a compressed public key, which is hashed with SHA-256 and then
 * RIPEMD-160, and the 20-byte result is Base58Check-encoded behind version byte 48. decodeAddress
 * reverses the last step and checks the checksum, the length and the version. The static helpers
 * keep no state, while the instance methods share the curve parameters.
 */
package app.wallet;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;

public final class AddressCodec {
    public static final char[] BASE58_ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray();
    public static final BigInteger PRIVATE_KEY_MIN = BigInteger.ONE;

    public final SecureRandom random = new SecureRandom();
    /**
     * Curve parameters, the generator G and order n, used both to range-check keys and to derive
     * public keys.
     */
    public final X9ECParameters curve = CustomNamedCurves.getByName("secp256k1");

    /**
     * Returns a Base58Check string of 25 encoded bytes: the version, the 20-byte hash and 4
     * checksum bytes. A key outside 1..n-1 fails in publicKeyFromPrivate with
     * IllegalArgumentException.
     */
    public final String toAddress(byte[] privateKey) {
        byte[] publicKey = publicKeyFromPrivate(privateKey);
        byte[] sha = sha256(publicKey);
        RIPEMD160Digest ripe = new RIPEMD160Digest();
        ripe.update(sha, 0, sha.length);
        byte[] hash160 = new byte[20];
        ripe.doFinal(hash160, 0);
        return encodeBase58Check(48, hash160);
    }

    public final byte[] publicKeyFromPrivate(byte[] privateKey) {
        BigInteger key = new BigInteger(1, privateKey);
        // Rejects zero and any value at or above the curve order n, since neither is a valid
        // scalar. The input is read as unsigned big-endian, so leading zero bytes are accepted.
        if (key.compareTo(PRIVATE_KEY_MIN) < 0 || key.compareTo(curve.getN()) >= 0) {
            throw new IllegalArgumentException("Invalid private key.");
        }
        // normalize converts the point to affine coordinates before encoding, and true selects the
        // 33-byte compressed form.
        return curve.getG().multiply(key).normalize().getEncoded(true);
    }

    public static byte[] decodeAddress(String address) {
        byte[] payload = base58Decode(address);
        // The payload must be the version byte plus a 20-byte hash, and the mask reads the version
        // as unsigned.
        if (payload.length != 21 || (payload[0] & 255) != 48) {
            throw new IllegalArgumentException("Invalid Telbeto 4.0 address.");
        }
        return Arrays.copyOfRange(payload, 1, 21);
    }

    /**
     * Decodes Base58 text, verifies its Base58Check checksum and returns the payload without the
     * four checksum bytes. A bad character, a result under five bytes or a wrong checksum throws
     * IllegalArgumentException. An empty string decodes to zero bytes and so fails the length
     * check.
     */
    public static byte[] base58Decode(String input) {
        BigInteger value = BigInteger.ZERO;
        BigInteger base = BigInteger.valueOf(58);
        int i = 0;

        while (i < input.length()) {
            char c = input.charAt(i);
            int index = -1;
            int j = 0;

            while (j < BASE58_ALPHABET.length) {
                if (BASE58_ALPHABET[j] == c) {
                    index = j;
                    break;
                }
                ++j;
            }
            if (index < 0) {
                throw new IllegalArgumentException("Invalid Base58 character.");
            }
            // Accumulates digits most significant first: "21" gives 1*58 + 0 = 58.
            value = value.multiply(base).add(BigInteger.valueOf(index));
            ++i;
        }
        // toByteArray is signed, so a value whose top bit is set gains a leading zero byte (255
        // becomes [0, -1]), and stripping it leaves the magnitude. A zero value gives [0], which
        // becomes empty.
        byte[] raw = value.toByteArray();
        if (raw.length > 0 && raw[0] == 0) {
            raw = Arrays.copyOfRange(raw, 1, raw.length);
        }
        // Each leading '1' stands for a zero byte
        int prefix = 0;
        while (prefix < input.length() && input.charAt(prefix) == BASE58_ALPHABET[0]) {
            ++prefix;
        }
        byte[] decoded = new byte[prefix + raw.length];
        System.arraycopy(raw, 0, decoded, prefix, raw.length);
        if (decoded.length < 5) {
            throw new IllegalArgumentException("Invalid Base58Check value.");
        }
        byte[] payload = Arrays.copyOf(decoded, decoded.length - 4);
        byte[] checksum = Arrays.copyOfRange(decoded, decoded.length - 4, decoded.length);
        // The checksum is the first four bytes of SHA-256 applied twice to the payload.
        byte[] expected = Arrays.copyOf(sha256(sha256(payload)), 4);
        if (!Arrays.equals(checksum, expected)) {
            throw new IllegalArgumentException("Invalid Base58Check checksum.");
        }
        return payload;
    }

    /**
     * Prefixes the version byte, appends the double-SHA-256 checksum and writes the bytes as one
     * base-58 number. The version keeps only its low 8 bits.
     */
    public static String encodeBase58Check(int version, byte[] data) {
        byte[] payload = new byte[data.length + 1];
        payload[0] = (byte) version;
        System.arraycopy(data, 0, payload, 1, data.length);
        byte[] checksum = sha256(sha256(payload));
        byte[] encoded = new byte[payload.length + 4];
        System.arraycopy(payload, 0, encoded, 0, payload.length);
        System.arraycopy(checksum, 0, encoded, payload.length, 4);
        BigInteger value = new BigInteger(1, encoded);
        StringBuilder result = new StringBuilder();
        BigInteger base = BigInteger.valueOf(58);
        // Digits come out least significant first, hence the reverse at the end.
        while (value.compareTo(BigInteger.ZERO) > 0) {
            BigInteger[] qr = value.divideAndRemainder(base);
            result.append(BASE58_ALPHABET[qr[1].intValue()]);
            value = qr[0];
        }
        int i = 0;

        // Each leading zero byte becomes a '1', which the numeric conversion would otherwise drop.
        // They are appended before the reverse, so they end up at the front.
        while (i < encoded.length && encoded[i] == 0) {
            result.append(BASE58_ALPHABET[0]);
            ++i;
        }
        return result.reverse().toString();
    }

    /**
     * Each call gets a fresh MessageDigest, so nothing is shared between threads. The checked
     * exception is wrapped because Java platforms are required to provide SHA-256.
     */
    public static byte[] sha256(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 is not available.", ex);
        }
    }
}
