package security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The app's check of a store purchase: the purchase data must carry an RSA signature (SHA1withRSA,
 * base64) that the key whose public half the app holds (base64 X.509) has made over its bytes.
 * Anything else, a changed signature or data, a bad or empty key, signature or data, is refused.
 */
public class SignatureVerifier {

	public static boolean verify(String base64PublicKey, String signedData, String signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(key);
			check.update(signedData.getBytes(StandardCharsets.UTF_8));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
