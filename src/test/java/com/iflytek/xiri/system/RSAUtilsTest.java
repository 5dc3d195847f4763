package com.iflytek.xiri.system;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RSAUtilsTest {

    @Test
    public void verifyAcceptsOnlyTheSignedDigestUnderTheSigningKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair signer = generator.generateKeyPair();
        String signerKey = Base64.getEncoder().encodeToString(signer.getPublic().getEncoded());
        String otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        String signature = ControlServiceTest.sign("com.other", signer.getPrivate());
        byte[] digest = MessageDigest.getInstance("MD5").digest("com.other".getBytes(StandardCharsets.UTF_8));
        byte[] otherDigest = MessageDigest.getInstance("MD5").digest("com.evil".getBytes(StandardCharsets.UTF_8));

        assertTrue(signature.length() == 172 && RSAUtils.verify(digest, signerKey, signature));
        assertFalse(RSAUtils.verify(otherDigest, signerKey, signature));
        assertFalse(RSAUtils.verify(digest, otherKey, signature));
    }
}
