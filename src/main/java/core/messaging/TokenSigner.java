package core.messaging;

import config.AppConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the packets of the legacy socket dialect (writeUTF): "<base64 payload>.<base64 HMAC-SHA256>",
 * keyed with AppConfig.encodedSignature, and reads them back.
 */
public class TokenSigner {

    private static final String ALGORITHM = "HmacSHA256";

    public String sign2(String text) throws Exception {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(payload) + "." + Base64.getEncoder().encodeToString(hmac(payload));
    }

    /**
     * Returns the payload of a signed packet; a plain JSON text is returned as it is.
     */
    public String decodePackage(String signed) {
        String text = signed.trim();
        if (text.startsWith("{")) {
            return text;
        }
        int dot = text.indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("Pacote sem assinatura.");
        }
        try {
            byte[] payload = Base64.getDecoder().decode(text.substring(0, dot));
            byte[] signature = Base64.getDecoder().decode(text.substring(dot + 1));
            if (!MessageDigest.isEqual(signature, hmac(payload))) {
                throw new IllegalArgumentException("Assinatura do pacote inválida.");
            }
            return new String(payload, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Pacote inválido.", e);
        }
    }

    private byte[] hmac(byte[] payload) throws Exception {
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(AppConfig.encodedSignature), ALGORITHM));
        return mac.doFinal(payload);
    }
}
