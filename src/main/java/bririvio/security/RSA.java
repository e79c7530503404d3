/*
 * Encrypts and decrypts with RSA and PKCS#1 v1.5 padding, with helpers that turn strings into
 * Base64 ciphertext and back. A single key field holds whichever key was set last: a private key
 * from PKCS#8 bytes or a public key from X.509 bytes. encrypt and decrypt both use that field.
 * main encrypts with a private key and decrypts with the matching public key. Each call
 * re-initialises the shared cipher, so an instance must not be used concurrently, and failures
 * come back as null or -1.
 */
package bririvio.security;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import bririvio.template.ErrorMsg;
import bririvio.util.Base64;
import bririvio.util.SpeedGun;
import bririvio.util.Util;



public class RSA extends ErrorMsg{
	Cipher cipher = null;
	/**
	 * Both setters write here, so the later call replaces the earlier key.
	 */
	Key key = null;
	X509EncodedKeySpec mX509EncodedKeySpec = null;
	PKCS8EncodedKeySpec mPKCS8EncodedKeySpec = null;
	
	public RSA(){
		try{
			this.cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * With PKCS1 padding the input may be at most the key size in bytes minus 11: a 512-bit key
	 * allows 64 - 11 = 53 bytes, and longer data ends in the catch with null.
	 */
	public byte[] encrypt(byte[] data){
		try{
			this.cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		}catch(Exception ex){
			this.setErrMsg(ex);
			return null;
		}
	}
	
	public String encryptToBase64(String data){
		if(data == null){
			return null;
		}else{
			return this.encryptToBase64(data.getBytes());
		}
	}
	
	public String encryptToBase64(byte[] data){
		byte[] enc_buff = this.encrypt(data);
		if(enc_buff == null){
			return null;
		}else{
			return Base64.encodeToString(enc_buff, false);
		}
	}
	
	/**
	 * The ciphertext must be one block of the key's size, as encrypt produces it.
	 */
	public byte[] decrypt(byte[] data){
		try{
			this.cipher.init(Cipher.DECRYPT_MODE, key);
			return this.cipher.doFinal(data);
		}catch(Exception ex){
			this.setErrMsg(ex);
			return null;
		}
	}


	public String decrypt(String base64_encoded_data){
		if(base64_encoded_data == null){
			return null;
		}else{
			try{
			
				// When decrypt returns null, the new String below throws, and the catch stores
				// that NullPointerException in place of the cipher's own error.
				byte[] buff = this.decrypt(Base64.decode(base64_encoded_data));
			
				return new String(buff);
			}catch(Exception ex){
				this.setErrMsg(ex);
				return null;
			}
		}
	}	
	
	
	public int setPrivateKey(String b64){
		return this.setPrivateKey(Base64.decode(b64));
	}
	
	public int setPrivateKey(byte[] encoded_private_key){
		KeyFactory keyfactory = null;
	    try {
	    	keyfactory = KeyFactory.getInstance("RSA");
	    	// A null array leaves the previous key in place and still returns 0.
	    	if (encoded_private_key != null) {
		       	PKCS8EncodedKeySpec mPKCS8EncodedKeySpec = new PKCS8EncodedKeySpec(encoded_private_key);
		       	key = keyfactory.generatePrivate(mPKCS8EncodedKeySpec);
		  	}
	    	cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	    	return 0;
	    }catch(Exception ex) {
	    	this.setErrMsg(ex);
	       return -1;
	    }
	}
	
	
	
	public int setPublicKey(String b64){
		return this.setPublicKey(Base64.decode(b64));
	}
	
	public int setPublicKey(byte[] encoded_public_key){
		KeyFactory keyfactory = null;
	    try {
	    	keyfactory = KeyFactory.getInstance("RSA");
	    	if (encoded_public_key != null) {
		       	mX509EncodedKeySpec = new X509EncodedKeySpec(encoded_public_key);
		       	key = keyfactory.generatePublic(mX509EncodedKeySpec);
		  	}
	    	return 0;
	    }catch(Exception ex) {
	       // No setErrMsg call here, unlike setPrivateKey, so getErrMsg keeps whatever message it
	       // held before.
	       return -1;
	    }
	}
	
	
	
	public static void main(String[] args){
		try{		
			RSAKeyGenerator gen = new RSAKeyGenerator();
			// A 512-bit key keeps each message within 53 bytes.
			gen.generateKeys(512);

			String public_key = gen.getEncodedPublicKeyBase64();
			String private_key = gen.getEncodedPrivateKeyBase64();
			String data = "test1234test1234test1234";

			Util.llog("public key="+public_key);
			Util.llog("private key="+private_key);
			
			SpeedGun sg = new SpeedGun();
			sg.start();
			for(int i=0;i<10;i++) {
				RSA enc = new RSA();
				RSA dec = new RSA();

				enc.setPrivateKey(private_key);
				dec.setPublicKey(public_key);
				// A 13-digit timestamp plus " >> " and the 24-character text is about 41 bytes,
				// under the 53-byte limit.
				String enc_data = enc.encryptToBase64(System.currentTimeMillis()+" >> "+data);
				
				Util.llog(enc_data);
				Util.llog(enc.getErrMsg());
				String dec_data = dec.decrypt(enc_data);
				
				
				Util.llog(dec_data);
			}
			sg.stop();
	
			Util.llog(sg.getElapsedTime());

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
