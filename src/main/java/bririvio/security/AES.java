/*
 * Wraps one javax.crypto AES Cipher and one key so callers can encrypt and decrypt byte arrays, or
 * strings carried as Base64 text. setKey must succeed before any encrypt or decrypt call. Each
 * call re-initialises the shared cipher in the mode it needs, so one instance must not be used by
 * two threads at once. Cipher failures come back as null plus a message stored through setErrMsg,
 * and setKey reports failure with -1. Both string paths use the platform default charset, so a
 * round trip depends on the same default.
 */
package bririvio.security;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import bririvio.template.ErrorMsg;
import bririvio.util.Base64;
import bririvio.util.Debug;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

public class AES extends ErrorMsg {
	/**
	 * Stays null if getInstance fails; later calls then throw inside their try blocks and return
	 * null.
	 */
	Cipher cipher = null;
	/**
	 * Null until setKey succeeds, so encrypting or decrypting before that ends in the catch with
	 * null.
	 */
	Key key = null;
	
	
	public AES(){
		try{
			this.cipher = Cipher.getInstance("AES");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public AES(String arch){
		try{
			this.cipher = Cipher.getInstance(arch);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public byte[] encrypt(byte[] data){
		try{
			this.cipher.init(Cipher.ENCRYPT_MODE, key);
			return this.cipher.doFinal(data);
		}catch(Exception ex){
			this.setErrMsg(ex);
			return null;
		}
	}
	
	/**
	 * Data encrypted here must be decrypted through decrypt(byte[], IvParameterSpec) with the same
	 * IV.
	 */
	public byte[] encrypt(byte[] data, IvParameterSpec iv){
		try{
			this.cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			return this.cipher.doFinal(data);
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
	
	/**
	 * Gives null rather than an empty string on failure, so callers can tell the two apart.
	 */
	public String encryptToBase64(byte[] data){
		byte[] enc_buff = this.encrypt(data);
		if(enc_buff == null){
			return null;
		}else{
			return Base64.encodeToString(enc_buff, false);
		}
	}


	
	public byte[] decrypt(byte[] data){
		try{
			this.cipher.init(Cipher.DECRYPT_MODE, key);
			return this.cipher.doFinal(data);
		}catch(Exception ex){
			this.setErrMsg(ex);
			return null;
		}
	}
	
	public byte[] decrypt(byte[] data, IvParameterSpec iv){
		try{
			this.cipher.init(Cipher.DECRYPT_MODE, key, iv);
			return this.cipher.doFinal(data);
		}catch(Exception ex){
			this.setErrMsg(ex);
			return null;
		}
	}
	
	/**
	 * Reverses encryptToBase64 by decoding the Base64 text, decrypting, and building a String;
	 * null input or a failed decrypt yields null.
	 */
	public String decrypt(String base64_encoded_data){
		if(base64_encoded_data == null){
			return null;
		}else{
			byte[] buff = this.decrypt(Base64.decode(base64_encoded_data));
			if(buff == null){
				return null;
			}else{
				return new String(buff);
				
			}
		}
	}	
	 
	public int setKey(String base64_key){
		return this.setKey(Base64.decode(base64_key));
	}	
	/**
	 * SecretKeySpec rejects only a null or empty array here; a length AES cannot use, anything but
	 * 16, 24 or 32 bytes, is accepted and fails later at cipher init.
	 */
	public int setKey(byte[] encoded_key){
		try{
			this.key = new SecretKeySpec(encoded_key, "AES");
			return 0;
		}catch(Exception ex){
			this.setErrMsg(ex);
			return -1;
		}
	}
	
	public static void main(String[] args){
		try{		
			
			// The generated key's Base64 form is the same text setKey(String) accepts.
			AESKeyGenerator gen = new AESKeyGenerator();
			Debug.log("key gen.. = %s", gen.generateKey(256));
			String key = gen.getEncodedKeyBase64();
			String data = "test123443214325\u5360\uc2f9\uc6b8\uc619\u5360\uc3d9\uc619.\u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc308\u317f\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619 happy new year. this year is a dark dragon year~test123443214325\u5360\uc2f9\uc6b8\uc619\u5360\uc3d9\uc619.\u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc308\u317f\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619 happy new year. this year is a dark dragon year~test123443214325\u5360\uc2f9\uc6b8\uc619\u5360\uc3d9\uc619.\u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc308\u317f\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619 happy new year. this year is a dark dragon year~test123443214325\u5360\uc2f9\uc6b8\uc619\u5360\uc3d9\uc619.\u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc308\u317f\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619 happy new year. this year is a dark dragon year~test123443214325\u5360\uc2f9\uc6b8\uc619\u5360\uc3d9\uc619.\u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc308\u317f\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619 happy new year. this year is a dark dragon year~";
			Util.llog("key="+key);
			
			
			AES aes = new AES("AES-256");
			aes.setKey(key);
			SpeedGun sg = new SpeedGun();
			sg.start();
			String encss = null;
			for(int i=0;i<1;i++){
				// Encrypts and decrypts straight back, so the logged text shows a full round trip.
				encss = aes.decrypt(aes.encryptToBase64(data));
				Debug.log("%s",encss);
				Debug.log("%s",aes.getErrMsg());
			}
			sg.stop();
			Util.llog("time="+sg.getElapsedTime());
			String ennn = aes.encryptToBase64(data);
			Debug.log("enc=%s",ennn);
			// Passes an empty string to show how empty input surfaces through getErrMsg.
			ennn = "";
			String dnnn = aes.decrypt(ennn);
			Debug.log("err=%s dec=%s",aes.getErrMsg(),dnnn);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
}
