/*
 * Encrypts strings with Triple DES in ECB mode without cipher padding. toMultiple8 pads the text
 * with 0xFF bytes to a multiple of 8, and decrypt strips trailing 0xFF bytes again. The hex
 * helpers turn ciphertext into text and back, so the output of encrypt2HexString feeds
 * decrypt(String). The key is fixed at construction, isValid reports whether the key, factory and
 * cipher were all built, and encrypt and decrypt return null on failure.
 */
package bririvio.security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import bririvio.util.SpeedGun;
import bririvio.util.Util;




public class TripleDes {
    /**
     * The default constructor uses these bytes directly as the key, and DESedeKeySpec needs at
     * least 24 of them.
     */
    String key_str = "REPLACE_WITH_24_BYTE_KEY";

    DESedeKeySpec ks = null;
    SecretKey sk = null;
    Cipher c = null;
    /**
     * encrypt and decrypt do not check this flag; with a null cipher they throw inside their try
     * blocks and return null.
     */
    private boolean is_valid = false;
    
    public TripleDes(){
    	try{
    		this.ks = new DESedeKeySpec(key_str.getBytes());
    		this.sk = SecretKeyFactory.getInstance("DESede").generateSecret(ks);
    		this.c  = Cipher.getInstance("DESede/ECB/NoPadding");
    		this.is_valid = true;
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    public boolean isValid(){
    	return this.is_valid;
    }

    public TripleDes(String key){
    	try{
    		// The key goes through toMultiple8 first: 16 characters gain 8 bytes of 0xFF to reach
    		// 24, while 15 or fewer reach at most 16 bytes and the spec throws; a 24-character key
    		// becomes 32 bytes, of which the spec uses the first 24.
    		this.ks = new DESedeKeySpec(this.toMultiple8(key));
    		this.sk = SecretKeyFactory.getInstance("DESede").generateSecret(ks);
    		this.c  = Cipher.getInstance("DESede/ECB/NoPadding");
    		this.is_valid = true;
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }

    public void showHex(byte[] data){
    	int i;
    	char[] cc = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
    	for(i=0;i<data.length;i++){
        	// The mask removes the byte's sign extension, so byte -1 becomes 0xFF and prints as
        	// "FF".
        	int high = (data[i]&0xF0)>>4;
        	int low  = data[i]&0x0F;
        	System.out.print(cc[high]);
        	System.out.print(cc[low]);
    	}
    }

    public byte[] toByteStream(String str){
    	// Needs two hex digits per byte; null or an odd length returns null, and so does any
    	// non-hex digit caught below.
    	if(str == null || ((str.length() % 2) != 0) ){
    		System.out.println("[ERROR] TripleDes:toByteStream str=[] is not even.");
    		return null;
    	}else{
    		byte[] b = new byte[str.length()/2];
    		try{
    			for(int i=0,j=0;i<str.length();i+=2,j++){
    				// Adds the high digit times 16 to a zeroed byte, then the low digit: "7F"
    				// gives 112 + 15 = 127, and "FF" wraps to -1, which is 0xFF.
    				b[j] += Integer.parseInt(str.substring(i  ,i+1), 16)*16; 
    				b[j] += Integer.parseInt(str.substring(i+1,i+2), 16); 
    			}
    		}catch(Exception ex){
    			ex.printStackTrace();
    			return null;
    		}
    		return b;
    	}
    }



    public String toHexString(byte[] data){
    	if(data == null){
    		// Returns the text "null", not a null reference.
    		return "null";
    	}
    	String res = "";
    	int i;
    	char[] cc = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
    	for(i=0;i<data.length;i++){
        	int high = (data[i]&0xF0)>>4;
        	int low  = data[i]&0x0F;
        	res += cc[high];
        	res += cc[low];
    	}
    	return res;
    }

    public String encrypt2HexString(String str){
    	return toHexString(this.encrypt(str));
    }

    public byte[] encrypt(String str){
    	if(str == null){
    		return null;
    	}
    	try {
    		this.c.init(Cipher.ENCRYPT_MODE,this.sk);
    		// Every failure returns null, and no message is kept.
    		return this.c.doFinal(toMultiple8(str));
		} catch (Exception e) {
			return null;
		}
    }

    public String decrypt(String str) {
    	if(str == null){
    		return null;
    	}
        return this.decrypt(toByteStream(str));
     }

    public String decrypt(byte[] data) {
    	try {
            this.c.init(Cipher.DECRYPT_MODE, this.sk);
            byte[] temp = this.c.doFinal(data);
            // strip the trailing 0xFF padding
            int i;
        	// 0xFF reads as -1 in a signed byte, and the loop stops at the first other byte, so
        	// 0xFF bytes ending the text itself go too; an all-0xFF result leaves i at -1 and
        	// gives an empty string.
        	for(i=(temp.length-1);i>=0;i--){
        		if(temp[i] != -1){
        			break;
        		}
        	}
            return new String(temp,0,i+1);
        }catch(Exception ex){
        	return null;
        }
    }

    public String decrypt(byte[] data, int start, int len){
    	try {
    		this.c.init(Cipher.DECRYPT_MODE, this.sk);
    		// Decrypts only len bytes from start; with NoPadding, len must be a multiple of 8.
    		byte[] temp = this.c.doFinal(data, start, len);
    		int i;
    		for(i=(temp.length-1);i>=0;i--){
    			if(temp[i] != -1){
    				break;
    			}
    		}
    		return new String(temp,0,i+1);
    	}catch(Exception ex){
    		ex.printStackTrace();
    		return null;
    	}
    }

    // pads the bytes with 0xFF up to the next multiple of 8 (always at least one byte)
    public byte[] toMultiple8(String str){
		byte[] temp = str.getBytes();	
		
		// k is the length mod 8 and i counts up to 8 - k, so padding is 1 to 8 bytes: a 14-byte
		// text gets 2 and a 16-byte text gets a full 8.
		int k = temp.length%8;
		int i = 0;
		for(;k<8;k++) 
			i++;
		
		byte[] return_val = new byte[temp.length+i];
		System.arraycopy(temp, 0, return_val, 0, temp.length);
		
		for ( i=temp.length; i<return_val.length; i++ ) 
			return_val[i] = (byte)0xff;
		
		return return_val;
	}
    

    public static void main(String[] args){
    	TripleDes temp = new TripleDes();
    	byte[] aa = null;

       	SpeedGun sg = new SpeedGun();
       	int max = 10000;
       	String str = "";

       	sg.start();
       	for(int i=0;i<max;i++){
			// "BEGIN CONNECT " is 14 bytes, padded to 16, so each pass works on two blocks.
			aa = temp.encrypt("BEGIN CONNECT ");
			str = temp.decrypt(aa);
       	}
       	sg.stop();
       	Util.llog("run time="+sg.getElapsedTime());

       	temp.showHex(aa);
       	Util.llog( temp.decrypt(aa) );

       	// Sixteen characters, padded to the 24 bytes the key spec needs.
       	temp = new TripleDes("1234567812345678");

       	sg.start();
       	for(int i=0;i<max;i++){
			aa = temp.encrypt("BEGIN CONNECT BEGIN CONNECT BEGIN CONNECT BEGIN CONNECT BEGIN CONNECT BEGIN CONNECT BEGIN CONNECT BEGIN CONNECT BEGIN CONNECT BEGIN CONNECT ");
			str = temp.decrypt(aa);
       	}
       	sg.stop();
       	Util.llog("run time="+sg.getElapsedTime());

       	Util.log(str);
    }
}
