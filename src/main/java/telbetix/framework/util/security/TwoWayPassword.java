package telbetix.framework.util.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A secret that is kept encrypted (AES-GCM, Base64 text: the nonce followed by the cipher text) and
 * can be decrypted again. An empty secret stays empty both ways.
 */
public class TwoWayPassword {

	/**
	 * A fixed 16-byte AES key. Text encrypted here can only be decrypted with this same key.
	 */
	private static final SecretKeySpec KEY = new SecretKeySpec(new byte[] { 0x00, 0x70, (byte) 0xc3, 0x0A, 0x75, (byte) 0xf3, 0x58,
			(byte) 0xFD, 0x56, (byte) 0xc9, 0x5F, 0x5c, (byte) 0xdd, 0x2C, (byte) 0xff, 0x76 }, "AES");
	/**
	 * A 12-byte nonce and a 128-bit tag. Both are part of the stored text.
	 */
	private static final int NONCE_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private String password;
	private String encryptedPassword;

	private TwoWayPassword(String password, String encryptedPassword) {
		this.password = password;
		this.encryptedPassword = encryptedPassword;
	}

	public static TwoWayPassword createFromData(String password) throws GeneralSecurityException {
		// Empty stays empty instead of becoming an encryption of nothing.
		if (password.isEmpty()) {
			return new TwoWayPassword(password, password);
		}
		byte[] plain = password.getBytes(StandardCharsets.UTF_8);
		// Layout: nonce, cipher text, 16-byte tag. Example: a 6-byte password gives 12+6+16 = 34
		// bytes, which is 48 Base64 characters.
		byte[] data = new byte[NONCE_LENGTH + plain.length + TAG_BITS / 8];
		// The whole buffer is filled at random, but only the first 12 bytes, the nonce, survive.
		// The same password therefore encrypts differently each time.
		RANDOM.nextBytes(data);
		// Writes the cipher text and tag in place right after the nonce. GCMParameterSpec copied
		// the nonce at init.
		cipher(Cipher.ENCRYPT_MODE, data).doFinal(plain, 0, plain.length, data, NONCE_LENGTH);
		return new TwoWayPassword(password, Base64.getEncoder().encodeToString(data));
	}

	/**
	 * Throws (a GeneralSecurityException or an unchecked exception) if the text is not such an
	 * encryption.
	 */
	public static TwoWayPassword createFromEncryptedData(String encryptedPassword) throws GeneralSecurityException {
		if (encryptedPassword.isEmpty()) {
			return new TwoWayPassword(encryptedPassword, encryptedPassword);
		}
		// Text that is not Base64 throws IllegalArgumentException.
		byte[] data = Base64.getDecoder().decode(encryptedPassword);
		// GCM checks the tag, so altered text, or text made with another key, throws
		// AEADBadTagException.
		byte[] plain = cipher(Cipher.DECRYPT_MODE, data).doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
		return new TwoWayPassword(new String(plain, StandardCharsets.UTF_8), encryptedPassword);
	}

	/**
	 * The cipher for the nonce at the start of data.
	 */
	private static Cipher cipher(int mode, byte[] data) throws GeneralSecurityException {
		// A new Cipher on each call: a GCM cipher needs a fresh init for each nonce, and Cipher
		// objects are not thread-safe.
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, KEY, new GCMParameterSpec(TAG_BITS, data, 0, NONCE_LENGTH));
		return cipher;
	}

	public String getPassword() {
		return password;
	}

	public String getEncryptedPassword() {
		return encryptedPassword;
	}
}
