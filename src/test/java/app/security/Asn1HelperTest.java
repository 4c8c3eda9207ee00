/*
 * Unit tests for Asn1Helper. One registers EC key algorithms on a BouncyCastleProvider and checks
 * the attribute map and the provider properties. The other builds a nested DER sequence and reads
 * its fields back through the helper's getters.
 */
package app.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class Asn1HelperTest {
    @Test
    public void ecAlgorithmsAreRegisteredWithTheGeneralEcKeyAttributes() {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        Map attributes = Asn1Helper.registerEcAlgorithms("KeyFactory.TESTEC", "test.KeyFactorySpi",
                provider, "KeyPairGenerator.TESTEC", "test.KeyPairGeneratorSpi");
        assertEquals("PKCS#8|X.509", attributes.get("SupportedKeyFormats"));
        for (String key : new String[] {"KeyFactory.TESTEC", "KeyPairGenerator.TESTEC"}) {
            assertEquals("PKCS#8|X.509", provider.getProperty(key + " SupportedKeyFormats"));
            assertEquals("java.security.interfaces.ECPublicKey|java.security.interfaces.ECPrivateKey",
                    provider.getProperty(key + " SupportedKeyClasses"));
        }
        // A second call returns the same map object, so every registration shares one attribute
        // map.
        assertSame(attributes, Asn1Helper.registerEcAlgorithms("KeyFactory.OTHER", "a", provider, "KeyFactory.MORE", "b"));
    }

    @Test
    public void sequencesAreBuiltAndReadBackAndAnOversizedIntegerIsRefused() throws Exception {
        ASN1EncodableVector inner = new ASN1EncodableVector();
        inner.add(new ASN1Integer(7));
        inner.add(new DEROctetString(new byte[] {1, 2, 3}));
        inner.add(new ASN1Integer(BigInteger.ONE.shiftLeft(40)));
        ASN1EncodableVector outer = new ASN1EncodableVector();
        // The result of the call is empty, while outer receives the wrapped inner sequence. That
        // sequence is encoded and parsed back, so the getters read decoded data.
        assertEquals(0, Asn1Helper.wrapVectorIntoSequence(inner, outer).size());
        ASN1Sequence sequence = ASN1Sequence.getInstance(ASN1Sequence.getInstance(
                new DERSequence(outer).getEncoded()).getObjectAt(0));
        assertEquals(7, Asn1Helper.getIntAt(sequence, 0));
        byte[] copy = Asn1Helper.getClonedOctetStringAt(sequence, 1);
        // Changing the cloned bytes must leave the stored octet string as {1, 2, 3}.
        copy[0] = 9;
        assertArrayEquals(new byte[] {1, 2, 3}, Asn1Helper.getOctetStringAt(sequence, 1));
        // 2^40 is outside the int range, so getIntAt throws ArithmeticException.
        assertThrows(ArithmeticException.class, () -> Asn1Helper.getIntAt(sequence, 2));
    }
}
