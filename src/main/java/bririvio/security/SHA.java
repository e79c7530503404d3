/*
 * Computes SHA-family hashes of strings or bytes, as raw bytes or Base64 text, with the digest
 * size chosen in init. The default constructor sets no digest, so init must run first. Despite the
 * method names, the result is a one-way hash.
 */
package bririvio.security;

import java.security.MessageDigest;

import bririvio.template.ErrorMsg;
import bririvio.util.Base64;

public class SHA extends ErrorMsg{

	private MessageDigest sha;
	public SHA(int size){
		this.init(size);
	}
	
	public SHA(){
		
	}

	public int init(int size){
		try {
			// The size forms the algorithm name, so 256 gives SHA-256; a name the JDK lacks throws
			// and returns -1.
			this.sha = MessageDigest.getInstance("SHA-"+size);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			this.setErrMsg(e);
			return -1;
		}
	}
	
	public byte[] encrypt(String data) {
		try{
			return this.encrypt(data.getBytes());
		}catch(Exception ex){
			this.setErrMsg(ex);
			return null;
		}
	}

	public byte[] encrypt(byte[] data) {
		try{
			// The lock keeps concurrent callers apart, and digest resets the state, so each call
			// hashes only its own input.
			synchronized(this.sha) {
				return this.sha.digest(data);
			}
		}catch(Exception ex){
			this.setErrMsg(ex);
			return null;
		}
	}
	
	public String encryptToBase64(byte[] data){
		return Base64.encodeToString(this.encrypt(data), false);
	}
	
	public String encryptToBase64(String data) {
		try {
			return Base64.encodeToString(this.encrypt(data.getBytes()), false);
		} catch (Exception ex) {
			ex.printStackTrace();
			this.setErrMsg(ex);
			return null;
		}
	}
	
	
	public static void main(String[] args){
		SHA sha = new SHA(256);
		
		String msg = "test1234fjdaslsfjkl32;14jk3l21;4j3kl21;";
		System.out.println(sha.encryptToBase64(msg));
	}
}
