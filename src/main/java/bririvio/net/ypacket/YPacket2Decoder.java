/*
 * Parses a packet held in a byte array. A fixed-width text header holds protocol, message type,
 * JSON charset, JSON part length, content count and content part length. The JSON part follows,
 * then each content body behind a tag. The JSON user object becomes userElements and its contents
 * array becomes the list of content maps. decode walks the bodies in list order, recording each
 * body's offset in its map and decrypting bodies in place when mCipher is above zero. copyFile
 * uses those offsets and lengths, so it relies on the array from the last decode staying
 * unchanged.
 */
package bririvio.net.ypacket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.IvParameterSpec;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.type.TypeReference;

import bririvio.security.AES;
import bririvio.template.ErrorMsg;
import bririvio.util.Debug;
import bririvio.util.Filex;
import bririvio.util.NetByte;
import bririvio.util.Util;

public class YPacket2Decoder extends ErrorMsg {
	byte [] stream = null;
	int currentPos = 0;
	
	AES mAes = new AES("AES/CBC/PKCS5Padding");
	
	/**
	 * The same IV object is used for every JSON and content decryption.
	 */
	byte [] Iv = new byte[16];
	final IvParameterSpec iv = new IvParameterSpec(Iv);
	
	String protocol;
	String msgType;
	String jsonCharset;
	
	int jsonPartLength;
	int contentPartLength;
	int contentCount;
	
	
	
	public String getProtocol() {
		return protocol;
	}

	public String getMsgType() {
		return msgType;
	}

	public String getCharset() {
		return jsonCharset;
	}

	public int getJsonPartLength() {
		return jsonPartLength;
	}

	public int getContentPartLength() {
		return contentPartLength;
	}

	public int getContentCount() {
		return contentCount;
	}

	/**
	 * Returns the JSON part as it sits in the stream; for a ciphered packet those are the
	 * still-encrypted bytes.
	 */
	public String getJson() {
		return NetByte.decodeString(this.stream, YPacket2Define.HEADER_LEN, this.getJsonPartLength());
	}

	ObjectMapper mJson = null;
	Map<String, Object> userElements = null;
	List<Map<String, Object>> contents = null;
	
	public int mCipher = 0;

	public YPacket2Decoder() {
		mJson  = new ObjectMapper();
		mJson.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
	}
	
	public void setmAes(AES mAes) {
		this.mAes = mAes;
	}

	public Map<String, Object> getUserElements() {
		return this.userElements;
	}
	
	public List<Map<String, Object>> getContents() {
		return this.contents;
	}
	
	public void setCipher(int cipher) {
		this.mCipher = cipher;
	}
	
	/**
	 * Empties the maps in place instead of replacing them, so any holder of the same references
	 * sees them emptied.
	 */
	public void clear() {
		if(this.userElements != null)
			this.userElements.clear();
		if(this.contents != null)
			this.contents.clear();
	}
	
	/**
	 * Sums CONTENT_HEADER_LEN plus the declared length of each content and compares the total with
	 * the given length. For example, bodies of 10 and 20 bytes need twice CONTENT_HEADER_LEN plus
	 * 30. It returns 0 on a match, or -1 on a mismatch or any exception, such as contents being
	 * null.
	 */
	int checkContentPartLen(int content_part_total_len) {
		try {
			int len = 0;
			for(Map<String, Object> content : this.contents) {
				len += YPacket2Define.CONTENT_HEADER_LEN +  Util.atoi(content.get(YPacket2Define.F_LENGTH));
			}
			
			if(content_part_total_len == len) return 0;
			else return -1;
			
		}catch(Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Reads the whole file into one array, sized by casting the file length to int, and decodes it
	 * as a complete packet.
	 */
	public int decode(String ypacket2_file) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(ypacket2_file, "r");
			byte [] buff = new byte[(int)raf.length()];
			raf.read(buff);
			
			return this.decode(buff, buff.length);
			
		}catch(Exception e) {
			this.setErrMsg(e.getMessage());
			return -1;
		}finally {
			try {
				raf.close();
			}catch(Exception e) {}
		}
		
	}
	
	/**
	 * Returns 1 on success, or -1 on failure with the error message set. It returns 0 when fewer
	 * bytes than a header are given, and then leaves the header fields unparsed. It returns
	 * ERR_NEED_MORE_DATA when the header's part lengths exceed length. The stream field is
	 * replaced first in every case, so getJson and copyFile refer to this array.
	 */
	public int decode(byte [] stream, int length) {
		try {
			int offset = 0;
			int total_len = 0;
			
			this.stream = stream;
			
			if(length < YPacket2Define.HEADER_LEN) {
				return 0;
			}
			
			this.protocol = 		NetByte.decodeString(stream, YPacket2Define.HEADER_POS_01_PROTOCOL,  				YPacket2Define.HEADER_LEN_01_PROTOCOL);
			this.msgType = 			NetByte.decodeString(stream, YPacket2Define.HEADER_POS_02_MSG_TYPE,  			YPacket2Define.HEADER_LEN_02_MSG_TYPE);
			this.jsonCharset = 	     NetByte.decodeString(stream, YPacket2Define.HEADER_POS_03_JSON_CHARSET, 		YPacket2Define.HEADER_LEN_03_JSON_CHARSET);
			this.jsonPartLength = Util.atoi(NetByte.decodeString(stream, YPacket2Define.HEADER_POS_04_JSON_PART_LEN, 	YPacket2Define.HEADER_LEN_04_JSON_PART_LEN));
			this.contentCount = Util.atoi(NetByte.decodeString(stream, YPacket2Define.HEADER_POS_05_CONTENT_COUNT, 	YPacket2Define.HEADER_LEN_05_CONTENT_COUNT));
			this.contentPartLength = Util.atoi(NetByte.decodeString(stream, YPacket2Define.HEADER_POS_06_CONTENT_PART_LEN, 	YPacket2Define.HEADER_LEN_06_CONTENT_PART_LEN));
			
			total_len = YPacket2Define.HEADER_LEN + this.getJsonPartLength() + this.getContentPartLength();
			if(length < total_len) {
				return YPacket2Define.ERR_NEED_MORE_DATA;
			}
			
			// A packet without a JSON part yields empty maps, so callers never see null after such
			// a packet.
			if(this.jsonPartLength < 1) {
				this.userElements = new HashMap<String, Object>();
				this.contents = new ArrayList<Map<String, Object> >();
				
				return 1;
			}
			
			offset += YPacket2Define.HEADER_LEN;
			
			Map main_part = null;
			// 암호화된 json 은 풀어서 읽는다. (1020 은 암호화하지 않는다.)
			if(this.mCipher > 0 && !"1020".equals(this.msgType)) {
				byte [] json_part = this.mAes.decrypt(Arrays.copyOfRange(stream, offset, offset + this.getJsonPartLength()), iv);
				if(json_part == null) {
					this.setErrMsg("fail to decrypt json E[%s]", this.mAes.getErrMsg());
					return -1;
				}
				main_part = mJson.readValue(json_part, 0, json_part.length, new TypeReference<Map<String, Object>>(){});
			} else {
				main_part = mJson.readValue(stream, offset, this.getJsonPartLength(), new TypeReference<Map<String, Object>>(){});
			}

			if(this.extractJsonElement(main_part) < 0 ) {
				return -1;
			}
			
			// Advances by the JSON length from the header, which is the size on the wire, not the
			// size after decryption.
			offset += this.getJsonPartLength();
			
			
			int content_len = 0;
			int len = 0;
			String content_begin_tag = "";
			for(Map<String, Object> content : this.contents) {
				// Stored as a string and points at the content tag. copyFile adds
				// CONTENT_HEADER_LEN to this value to reach the body.
				content.put(YPacket2Define.F_OFFSET, offset+"");
				
				Debug.log("offset=%s content=%s", offset, content);
				
				// content header tag
				len = YPacket2Define.CONTENT_HEADER_LEN_01_TAG;
				content_begin_tag = NetByte.decodeString(stream, offset, len);
				offset += len;
				
				// A wrong tag stops the walk; contents before it already have offsets, and later
				// ones have none.
				if(! YPacket2Define.CONTENT_HEADER_TAG.equals(content_begin_tag)) {
					this.setErrMsg("invalid content_begin_sign=%s", content_begin_tag);
					return -1;
				}
				
				// content body
				content_len = Util.atoi(content.get(YPacket2Define.F_LENGTH));			
				if(content_len < 0) return -1;
				
				// 암호화된 content 는 풀어서 같은 자리에 쓰고, 길이를 푼 길이로 바꾼다.
				if(this.mCipher > 0) {
					// Unlike the JSON part, bodies are decrypted whatever the message type.
					// content_len keeps the ciphertext length, so offset still moves past the
					// whole encrypted body. A 32-byte ciphertext that decrypts to 20 bytes sets
					// F_LENGTH to "20", while the next tag is looked for 32 bytes on.
					byte [] plain = this.mAes.decrypt(Arrays.copyOfRange(stream, offset, offset + content_len), iv);
					if(plain == null) {
						this.setErrMsg("fail to decrypt content E[%s]", this.mAes.getErrMsg());
						return -1;
					}
					NetByte.arraycopy(plain, 0, stream, offset, plain.length);
					content.put(YPacket2Define.F_LENGTH, plain.length + "");
				}
				
				offset += content_len;
			}
			
			return 1;
			
		}catch(Exception e) {
			e.printStackTrace();
			this.setErrMsg(e);
			return -1;
		}
	}
	
	
	/**
	 * A missing user object leaves userElements null without an error. A missing contents value or
	 * an empty JSON object gives an empty list. A non-empty object or any other type is an error,
	 * and a JSON array is used as it is.
	 */
	int extractJsonElement(Map m) {
		try {
			this.userElements = (Map)m.get(YPacket2Define.JSON_PART_USER);
		}catch(Exception e) {
			this.setErrMsg("user part in json error. err=%s", e);
			return -1;
		}
		
		Object o = m.get(YPacket2Define.JSON_PART_CONTENTS);
		if(o == null) {
			this.contents = new ArrayList<Map<String, Object>> ();

		}else if(o instanceof Map) {
			Map mm = (Map)o;
			if(mm.size() > 0) {
				this.setErrMsg("content list in json must be array!!");
				return -1;
			}
			
			this.contents = new ArrayList<Map<String, Object>> ();
		}else if(o instanceof List) {
			this.contents = (List)o;
			
		}else{
			this.setErrMsg("content list in json datatype error. given=%s", o.getClass().getName());
			
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Writes the body of content i and returns its length. A bad index, or contents still null,
	 * gives -1 with the index and content in the message.
	 */
	public int copyFile(int i, OutputStream os) {
		Map<String, Object> content = null;
		try {
			content = this.contents.get(i);
			
			int length = Util.atoi(content.get(YPacket2Define.F_LENGTH));
			
			os.write(stream, 
					Util.atoi(content.get(YPacket2Define.F_OFFSET)) + YPacket2Define.CONTENT_HEADER_LEN, 
					length
					);
			
			return length;
			
		}catch(Exception e) {
			e.printStackTrace();
			this.setErrMsg("index=%s stream=%s file_info=%s", i, this.stream, content);
			
			return -1;
		}
	}
	/**
	 * Creates the parent directory first and closes the file after writing. It returns the body
	 * length or -1.
	 */
	public int copyFile(int i, String file) {
		FileOutputStream fos = null;
		try {
			String dir = new File(file).getParent();
			int n_res = Filex.makeDir(dir);
			if(n_res < 0) {
				this.setErrMsg("can't create dir=[{}]", dir);
				return -1;
			}
			
			fos = new FileOutputStream(new File(file));
			return this.copyFile(i, fos);
			
		}catch(Exception e) {
			this.setErrMsg(e);
			return -1;
			
		}finally {
			try {
				if(fos != null) fos.close();
			}catch(Exception e) {}
		}
	}
	
}
