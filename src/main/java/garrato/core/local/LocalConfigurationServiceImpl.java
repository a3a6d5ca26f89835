/*
 * Serves configuration properties from an in-memory map of context names to key/value maps. The
 * constructor seeds it from the classpath file dev1.properties under the context
 * "InternalContext". Read calls answer through the handler with a value, a property set or a
 * boolean, and report an unknown context, an unknown property or a wrong property count as a 400
 * error. Writes create the context when needed and overwrite existing keys. The encrypted variants
 * store MIME Base64 of a random salt, an IV and the AES-GCM output, keyed by PBKDF2 from the
 * caller's encryption key, so the same key must be supplied to read a value back.
 */
package garrato.core.local;

import garrato.core.GarraToServiceBase;
import garrato.core.GarraToServiceGroup;
import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;
import garrato.services.core.Configuration.CoreProperties;
import garrato.services.core.Configuration.CoreProperty;
import garrato.services.core.ConfigurationService;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public final class LocalConfigurationServiceImpl extends ConfigurationService {
	private Properties properties;
	private static final Logger LOG = LoggerFactory.getLogger(LocalConfigurationServiceImpl.class);
	/**
	 * The outer map is synchronized. Each inner HashMap holds one context and is changed in place
	 * by updateProperty.
	 */
	private Map<String, HashMap<String, String>> propMap = Collections.synchronizedMap(new HashMap<>());
	private static final String AES = "AES";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";
	/**
	 * Changing the iteration count, the salt or IV length, or the key size makes values stored
	 * earlier unreadable.
	 */
	private static final int ITERATIONS = 210000;
	// A stored value is the salt, then the IV, then the cipher text and its tag.
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	private static final SecureRandom RANDOM = new SecureRandom();
	private final String errorString = " has no property value set";


	public static void main(String[] argv) throws Exception {
		GarraToServiceGroup.initServices(new GarraToServiceBase[] { new LocalConfigurationServiceImpl() });
	}

	public LocalConfigurationServiceImpl() {
		super("Configuration");

		properties = new Properties();
		HashMap<String, String> map = new HashMap<String, String>();

		// If loading throws an IOException, it is logged and the service runs without
		// InternalContext, so reads for that context get the 400 context error.
		try (InputStream in = LocalConfigurationServiceImpl.class.getClassLoader().getResourceAsStream("dev1.properties")) {
			properties.load(in);
			Enumeration<?> en = properties.propertyNames();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				map.put(key, properties.getProperty(key));
			}
			propMap.put("InternalContext", map);
		}catch (IOException e) {
			LOG.error("Error reading properties file");
		}
	}

	/**
	 * Exactly one property name must be given. The context is checked first, so an unknown context
	 * is reported even when the count is also wrong.
	 */
	public void getPropertyValue(CoreProperties in, TypedResponseHandler<String> handler) {
		if(propMap.containsKey(in.getContext())) {
			if (in.getProperties().size() != 1) {
				handler.handleError(400, "Call to getPropertyValue must contain only one property value");
				return;
			}
			List<CoreProperty> l = in.getProperties();
			String prop =  l.get(0).getPropName();
			
			HashMap<String, String> map = propMap.get(in.getContext());
			if (map.containsKey(prop)) {
				handler.handleResponse(map.get(prop));	
			} else {
				handler.handleError(400, "Property: " + prop + errorString);
			}
		}else {
			handler.handleError(400, "Context: " + in.getContext() + errorString);
		}

	}

	/**
	 * Returns every property in HashMap order; encrypted values come back as their stored Base64
	 * text.
	 */
	public void getProperties(String context, TypedResponseHandler<CoreProperties> handler) {
		CoreProperties c = new CoreProperties(context);
	
		if(propMap.containsKey(context)) {
			Map<String, String> m = propMap.get(context);
			for (Entry<String, String> entry : m.entrySet()) {
				CoreProperty p = new CoreProperty();
				p.setPropName(entry.getKey());
				p.setPropValue(entry.getValue());
                c.addProperty(p);
			}
			handler.handleResponse(c);
		} else {
			handler.handleError(400, "Context: " + context + errorString);
		}			
	}

	/**
	 * On the first write to a context this creates its map. For an existing context, the put back
	 * into propMap stores the same map object again.
	 */
	private void updateProperty(CoreProperty in, String context, TypedResponseHandler<VoidHolder> handler) {
		try {
			HashMap<String, String> map;
			if(propMap.containsKey(context)) {
				map = propMap.get(context);
			}else{
				map = new HashMap<String, String>();
			}
			map.put(in.getPropName(), in.getPropValue());
			propMap.put(context, map);
		} catch (Exception e) {
			handler.handleError(500, e.getMessage());
		}	
	}

	/**
	 * Properties are stored in list order, so a later duplicate name in the same request
	 * overwrites an earlier one.
	 */
	public void updateProperties(CoreProperties in, TypedResponseHandler<VoidHolder> handler) {
		for (CoreProperty i : in.getProperties()) {
			updateProperty(i, in.getContext(), handler);
		}
		handler.handleResponse(new VoidHolder());
	}
	
	/**
	 * Unlike getPropertyValue, this checks the count before the context, so a request with two
	 * properties for an unknown context gets the count error.
	 */
	public void containsKey(CoreProperties in, TypedResponseHandler<Boolean> handler) {
		if (in.getProperties().size() != 1) {
			handler.handleError(400, "Call to containsKey must contain only one property value");
			return;
		}
		if(propMap.containsKey(in.getContext())) {
			List<CoreProperty> l = in.getProperties();
			HashMap<String, String> map = propMap.get(in.getContext());
			handler.handleResponse(map.containsKey(l.get(0).getPropName()));
		}else{
			handler.handleError(400, "Context: " + in.getContext() + errorString);
		}
		
	}

	public void getEncryptedPropertyValue(CoreProperties in, TypedResponseHandler<String> handler) {
		if(propMap.containsKey(in.getContext())) {
			if (in.getProperties().size() != 1) {
				handler.handleError(400, "Call to getPropertyValue must contain only one property value");
				return;
			}
			List<CoreProperty> l = in.getProperties();
			String prop =  l.get(0).getPropName(); 
			
			HashMap<String, String> map = propMap.get(in.getContext());
			if (map.containsKey(prop)) {
				// A wrong key, altered text, or a value that was stored without encryption makes
				// decrypt return null, which is reported as a 400 error.
				String decrypted =  decrypt(map.get(prop), in.getEncryptionKey());
				if (decrypted == null) {
					handler.handleError(400, "Could not decrypt property " + prop);
					return;
				}
				handler.handleResponse(decrypted);	
			} else {
				handler.handleError(400, "Property: " + prop + errorString);
			}
		}else {
			handler.handleError(400, "Context: " + in.getContext() + errorString);
		}	
	}


	/**
	 * Each value gets its own fresh salt and IV, and the ciphertext replaces the value in the
	 * request's property object before it is stored. If one encryption fails, the method returns
	 * at once: earlier properties stay stored and later ones are skipped.
	 */
	public void updateEncryptedProperties(CoreProperties in, TypedResponseHandler<VoidHolder> handler) {
		String key = in.getEncryptionKey();
		for (CoreProperty i : in.getProperties()) {
			String encrypted = encrypt(i.getPropValue(), key);
			if (encrypted == null) {
				handler.handleError(400, "Could not encrypt property " + i.getPropName());
				return;
			}
			i.setPropValue(encrypted);
			updateProperty(i, in.getContext(), handler);
		}
		handler.handleResponse(new VoidHolder());
	}

	/**
	 * Example: a 5-byte value gives 16 salt bytes, 12 IV bytes and 5 + 16 bytes of GCM output with
	 * its tag, 49 bytes in all, which are then MIME Base64 encoded.
	 */
	private String encrypt(String data, String encryptionKey) {
		try {
			// getBytes uses the platform default charset, so decrypt's new String restores the
			// same text only when both run with the same default.
			byte[] plain = data.getBytes();
			byte[] saltAndIv = new byte[SALT_LENGTH + IV_LENGTH];
			RANDOM.nextBytes(saltAndIv);
			Key key = generateKey(encryptionKey, Arrays.copyOf(saltAndIv, SALT_LENGTH));
			Cipher c = Cipher.getInstance(TRANSFORMATION);
			c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, saltAndIv, SALT_LENGTH, IV_LENGTH));
			// The salt and IV are copied to the front of the output, leaving room for the
			// getOutputSize bytes that doFinal writes from offset 28.
			byte[] encVal = Arrays.copyOf(saltAndIv, saltAndIv.length + c.getOutputSize(plain.length));
			c.doFinal(plain, 0, plain.length, encVal, saltAndIv.length);
			return Base64.getMimeEncoder().encodeToString(encVal);
		}catch (Exception e) {
			LOG.warn("Could not encrypt data");
			return null;
		}	
	}
	
	private String decrypt(String encryptedData, String encryptionKey) {
		try {
			byte[] encVal = Base64.getMimeDecoder().decode(encryptedData);
			Key key = generateKey(encryptionKey, Arrays.copyOf(encVal, SALT_LENGTH));
			Cipher c = Cipher.getInstance(TRANSFORMATION);
			c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, encVal, SALT_LENGTH, IV_LENGTH));
			// Everything after the first 28 bytes is ciphertext plus tag. GCM checks the tag
			// before returning any plaintext, so a mismatch throws and decrypt returns null.
			byte[] decValue = c.doFinal(encVal, SALT_LENGTH + IV_LENGTH, encVal.length - SALT_LENGTH - IV_LENGTH);
			return new String(decValue);
		}catch (Exception e) {
			LOG.warn("Could not decrypt data for: " + encryptedData);
			return null;
		}
	}
	
	/**
	 * The same passphrase and salt always give the same 128-bit key, which lets decrypt rebuild
	 * the key from the salt stored in front of the value.
	 */
	private Key generateKey(String seed, byte[] salt) throws Exception {
		PBEKeySpec spec = new PBEKeySpec(seed.toCharArray(), salt, ITERATIONS, 128);
		byte[] keyValue = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
		return new SecretKeySpec(keyValue, AES);
	}
	
}
