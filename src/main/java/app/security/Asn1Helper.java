/*
 * Static helpers that pull typed values out of an ASN.1 sequence by index, build strings, and
 * register algorithms on a ConfigurableProvider. The string helpers either build a new
 * StringBuilder or append to one the caller passes in, then return the text. Several registration
 * helpers build a key from a builder plus an OID, register under it, and hand back a fresh builder
 * seeded with the next prefix, so calls can be chained. The class holds no mutable state: its only
 * field is an immutable map that registerEcAlgorithms attaches to each registration.
 */
package app.security;

import java.io.IOException;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.util.Arrays;

/** Shared helpers for ASN.1 decoding, string building and provider algorithm registration. */
public abstract class Asn1Helper {

    /** The general EC key attributes; BouncyCastle keeps its own copy of them private in EC. */
    private static final Map<String, String> GENERAL_EC_ATTRIBUTES = Map.of(
            "SupportedKeyClasses", "java.security.interfaces.ECPublicKey|java.security.interfaces.ECPrivateKey",
            "SupportedKeyFormats", "PKCS#8|X.509");

    public static byte[] getOctetStringAt(ASN1Sequence sequence, int index) {
        // getInstance throws if the element at index is not an octet string, and getObjectAt
        // throws if index is outside the sequence.
        return ASN1OctetString.getInstance(sequence.getObjectAt(index)).getOctets();
    }

    public static String appendExceptionMessage(Exception exception, StringBuilder builder) {
        // A null message is appended as the text "null". The caller's builder keeps the appended
        // text, and its whole content is returned.
        builder.append(exception.getMessage());
        return builder.toString();
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static byte[] getClonedOctetStringAt(ASN1Sequence sequence, int index) {
        // Arrays.clone gives the caller a fresh array, so writing to the result leaves alone the
        // array that getOctets returned.
        return Arrays.clone(ASN1OctetString.getInstance(sequence.getObjectAt(index)).getOctets());
    }

    public static int sum(int a, int b, int c, int d) {
        return a + b + c + d;
    }

    public static int getIntAt(ASN1Sequence sequence, int index) {
        // intValueExact fails rather than truncating when the encoded integer does not fit in an
        // int.
        return ASN1Integer.getInstance(sequence.getObjectAt(index)).intValueExact();
    }

    public static long multiplyAndAdd(long a, long b, long c, long d) {
        // Java long arithmetic wraps silently on overflow. Example: (3, 4, 5, 6) gives 3 * 4 + 5 +
        // 6 = 23.
        return a * b + c + d;
    }

    public static String appendIOExceptionMessage(IOException exception, StringBuilder builder) {
        builder.append(exception.getMessage());
        return builder.toString();
    }

    public static String appendExceptionString(Exception exception, StringBuilder builder) {
        builder.append(exception.toString());
        return builder.toString();
    }

    public static String appendClassName(Object object, String prefix) {
        return prefix.concat(object.getClass().getName());
    }

    public static String concatInt(String prefix, int value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String concatIntAndString(String prefix, int value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix).toString();
    }

    public static String concatException(String prefix, IOException exception) {
        return new StringBuilder(prefix).append(exception).toString();
    }

    public static String concatStrings(String first, String second) {
        return new StringBuilder(first).append(second).toString();
    }

    public static String concatThreeStrings(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    public static String concatOid(String prefix, ASN1ObjectIdentifier oid) {
        return new StringBuilder(prefix).append(oid).toString();
    }

    public static String concatOidAndString(String prefix, ASN1ObjectIdentifier oid, String suffix) {
        return new StringBuilder(prefix).append(oid).append(suffix).toString();
    }

    public static String appendParamsClassName(String prefix, CipherParameters parameters) {
        return prefix.concat(parameters.getClass().getName());
    }

    public static String appendIntAndString(StringBuilder builder, int value, String suffix) {
        // This appends to the caller's builder rather than a copy, so later appends keep building
        // on this text.
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendTwoStrings(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static String appendSequenceSize(ASN1Sequence sequence, StringBuilder builder) {
        builder.append(sequence.size());
        return builder.toString();
    }

    public static String registerAlgorithmAndConcatOid(
            ConfigurableProvider provider, String key, String className, String prefix, ASN1ObjectIdentifier oid) {
        // The algorithm is registered before the string is built, and the returned string has no
        // part in the registration. Example: prefix "X." with OID 1.2.840 returns "X.1.2.840".
        provider.addAlgorithm(key, className);
        return new StringBuilder(prefix).append(oid).toString();
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder newBuilderWithString(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    public static StringBuilder appendOidRegisterAlgorithmAndNewBuilder(
            StringBuilder builder, ASN1ObjectIdentifier oid, ConfigurableProvider provider, String value, String next) {
        // The builder's prefix plus the OID's dotted form becomes the provider key. Example: "X."
        // with OID 1.2.840 registers value under "X.1.2.840".
        builder.append(oid);
        provider.addAlgorithm(builder.toString(), value);
        // The returned builder starts with next and is separate from the one just used, ready for
        // the next key in a chain.
        return new StringBuilder(next);
    }

    public static StringBuilder registerAlgorithmAndNewBuilder(
            ConfigurableProvider provider, String key, String className, String next) {
        provider.addAlgorithm(key, className);
        return new StringBuilder(next);
    }

    public static Map registerEcAlgorithms(
            String key, String className, ConfigurableProvider provider, String secondKey, String secondClassName) {
        // Both entries get the same attribute map, so they advertise the same key classes and
        // formats.
        provider.addAlgorithm(key, className, GENERAL_EC_ATTRIBUTES);
        provider.addAlgorithm(secondKey, secondClassName, GENERAL_EC_ATTRIBUTES);
        return GENERAL_EC_ATTRIBUTES;
    }

    public static ASN1EncodableVector wrapVectorIntoSequence(ASN1EncodableVector vector, ASN1EncodableVector outer) {
        // The inner vector's current elements become one DER SEQUENCE inside outer. The fresh
        // empty vector returned lets the caller start the next group without clearing the old one.
        outer.add(new DERSequence(vector));
        return new ASN1EncodableVector();
    }

    public static ASN1ObjectIdentifier oidOf(String identifier) {
        // intern returns a shared canonical instance, so equal identifiers built here resolve to
        // one object.
        return new ASN1ObjectIdentifier(identifier).intern();
    }

    public static void appendOidAndRegisterAlgorithm(
            StringBuilder builder, ASN1ObjectIdentifier oid, ConfigurableProvider provider, String value) {
        builder.append(oid);
        // Unlike appendOidRegisterAlgorithmAndNewBuilder, this leaves the OID appended in the
        // caller's builder and returns nothing.
        provider.addAlgorithm(builder.toString(), value);
    }
}
