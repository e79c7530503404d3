/*
 * Builds packets into a caller-supplied byte buffer in the YPacket2Define layout. The JSON part
 * holds user elements under "u" and content descriptors under "cl", and each content follows as
 * its tag and bytes. The header is written last because it records lengths measured while writing
 * the body. encode takes contents from a YPacket2ContentsMaker, either reading files from disk or
 * copying byte arrays, and when mCipher is above zero it encrypts each content and the JSON part
 * with AES. encodeWithYPacket instead reuses the content part of a stored packet file and replaces
 * only its user elements. Both methods return the total packet length or a negative error code,
 * and keep the message through ErrorMsg.
 */
package bririvio.net.ypacket;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.IvParameterSpec;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import bririvio.security.AES;
import bririvio.template.ErrorMsg;
import bririvio.util.NetByte;
import bririvio.util.Util;

public class YPacket2Encoder extends ErrorMsg {

	String jsonCharset = null;
	/**
	 * Set to the caller's buffer on each encode call, so it refers to the most recently written
	 * packet.
	 */
	byte[] stream = null;
	ObjectMapper json = null;
	AES mAes = new AES("AES/CBC/PKCS5Padding");
	
	/* Common settings */
	public int mCipher = 0;					// 0 이하: 암호화 안 함
	/**
	 * One IV built from this array is passed to every encrypt call, for contents and the JSON part
	 * alike.
	 */
	byte[] Iv = new byte[16];  	
	final IvParameterSpec iv = new IvParameterSpec(Iv);


	public YPacket2Encoder()
	{
		json = new ObjectMapper();                   															
		// Written into the charset header field. encodeWithYPacket may overwrite it from a
		// "charset" user element, and that value then stays for later calls.
		jsonCharset = "utf-8";
	}

	public void setmAes(AES aes) {
		this.mAes = aes;
	}

	public void setCipher(int cipher) {
		mCipher = cipher;
	}

	
	/********************************************************
	 * 작업이유 : stream type contents가 없이 전송할 때,
	 ********************************************************/
	public int encode(byte[] buff, String vMsgType, Map<String, Object> vElements)
	{
		return	encode(buff, vMsgType, vElements, null);
	}


	
	/********************************************************
	 * 작업이유 : stream type 또는 file type contents 를 같이 전송할 때,
	 ********************************************************/
	@SuppressWarnings("resource")
	public int encode(byte[] buff, String vMsgType, Map<String, Object> elements, YPacket2ContentsMaker cmaker)
	{
		List<Map<String, Object>> contents = null;
		
		// Null elements or a null maker are replaced by empty ones, so callers may pass null for
		// either.
		if (elements == null)
			elements = new HashMap<String, Object>();
		if (cmaker == null)
			cmaker = new YPacket2ContentsMaker();
		
		contents = cmaker.getContents();
		
		
		Map<String, Object> json_part = new HashMap<String, Object>();
         
		json_part.put(YPacket2Define.JSON_PART_USER, elements);
		// These descriptor maps are the same objects the first loop updates by index, so its
		// length changes appear in the JSON serialized later. The loop relies on this list being
		// in the same order as contents.
		List<Map<String, Object>> json_contents = cmaker.getJsonPartContents();
		json_part.put(YPacket2Define.JSON_PART_CONTENTS, json_contents);
		
		int  offset=0, len = 0, content_len;
		Map<String, Object> content = null;
		
		int i = 0;
		
		int  content_count = 0, content_part_len = 0;
		int json_part_len = 0; 
		byte[] json_part_stream = null, tmp_stream;
		List<byte[]> enc_contents = new ArrayList<byte[]>();
		
		try {
			// 암호화할 때는 contents 를 먼저 암호화하고, json 의 길이를 암호화된 길이로 바꾼다.
			for(i = 0; mCipher > 0 && i < contents.size(); i++) {
				// Each content is encrypted before the JSON part is serialized, because the
				// ciphertext length must replace F_LENGTH in the JSON. With PKCS5 padding, a
				// 100-byte content becomes 112 bytes.
				content = contents.get(i);
				// F_LENGTH is parsed with Util.atoi and must not be negative, because it sizes the
				// temporary buffer for file reads.
				content_len = Util.atoi(content.get(YPacket2Define.F_LENGTH));
				if (content_len < 0) {
					setErrMsg("invalid length. file=%s", content);
					return YPacket2Define.ERR_INVALID_CONTENT_LEN;
				}
				if (YPacket2Define.C_SOURCE_TYPE_STREAM.equals(content.get(YPacket2Define.F_SOURCE_TYPE)) == false) {
					// read file
					tmp_stream = new byte[content_len];
					int n_res = readContentFile(content, tmp_stream, 0, content_len);
					if (n_res < 0)
						return n_res;
				}
				else 
					tmp_stream = (byte[]) content.get(YPacket2Define.F_STREAM);
				
				byte[] encBuffer = mAes.encrypt(tmp_stream, iv);
				if (encBuffer == null) {
					setErrMsg("fail to encrypt E["+mAes.getErrMsg()+"]");
					return YPacket2Define.ERR_ENCRYPT;
				}
				enc_contents.add(encBuffer);
				json_contents.get(i).put(YPacket2Define.F_LENGTH, encBuffer.length + "");
			}

			// 1.json_part
			stream = buff;

            NetByte.clear(stream);                                		
			content_len  = 0;
			
				
			content_count = contents.size();

			// JSON is serialized only when there are user elements or contents. Otherwise
			// json_part_len stays 0 and the contents start right after the 85-byte header.
			if ( elements.size()>0 || contents.size()>0 ) {
		
				json_part_stream = json.writeValueAsBytes(json_part);	
				json_part_len = json_part_stream.length;					
			}
			
			
			// The body starts after the space reserved for the header, which is filled in at the
			// end.
			offset = YPacket2Define.HEADER_LEN;
			if (json_part_len > 0) {
				
				len = json_part_stream.length;

				// Later writes that run past the buffer raise an exception, and the catch below
				// turns that into -1.
				if ( offset+len > stream.length) {
					setErrMsg("buffer size=%s is small to copy data=%s.", stream.length, (offset+len) );
					return YPacket2Define.ERR_INSUFFICIENT_BUFFER;
				} else {
					
					// Message type "1020" keeps its JSON part plain even when encryption is on. In
					// every other encrypted case the ciphertext is written, and json_part_len
					// becomes its length so the header matches the bytes.
					if (vMsgType.equals("1020") || mCipher <= 0 ) {
						NetByte.arraycopy(json_part_stream, 0, stream, offset, len);
						offset += len;						
					} else {
						byte[] encBuffer = mAes.encrypt(json_part_stream, iv);
						if (encBuffer == null) {
							setErrMsg("fail to encrypt E["+mAes.getErrMsg()+"]");
							return YPacket2Define.ERR_ENCRYPT;
						}
						NetByte.arraycopy(encBuffer, 0, stream, offset, encBuffer.length);
						offset += encBuffer.length;	
						json_part_len = encBuffer.length;
					}
							
				}
				
			}
			
		
			// 2.contents
			// content = C#C#C(탭), byte[] (실제데이터)
			for(i = 0; i < contents.size(); i++) {
				content = contents.get(i);
				
				content_len = Util.atoi(content.get(YPacket2Define.F_LENGTH));
				
				if (content_len < 0) {
					setErrMsg("invalid length. file=%s", content);
					return YPacket2Define.ERR_INVALID_CONTENT_LEN;
				}
				
				// Each content is the 5-byte tag "C#C#C" followed by its bytes. F_LENGTH is
				// checked again here because without encryption the first loop never ran.
				len = YPacket2Define.CONTENT_HEADER_LEN_01_TAG;

				NetByte.encodeString(YPacket2Define.CONTENT_HEADER_TAG, stream, offset, 	len);
				offset += len;

				// With encryption the bytes come from enc_contents, which the first loop built in
				// the same order, and content_len takes the ciphertext length.
				if (mCipher > 0) {
					byte[] encBuffer = enc_contents.get(i);
					content_len = encBuffer.length;
					NetByte.arraycopy(encBuffer, 0, stream, offset, encBuffer.length);
					offset += encBuffer.length;	

				} else {
					
					if (YPacket2Define.C_SOURCE_TYPE_STREAM.equals(content.get(YPacket2Define.F_SOURCE_TYPE)) == false) {
						// read file
						int n_res = readContentFile(content, stream, offset, content_len);
						if (n_res < 0)
							return n_res;
					} else {
						byte[] source = (byte[]) content.get(YPacket2Define.F_STREAM);
						System.arraycopy(source, 0, stream, offset,	  	  content_len);
					}
					offset += content_len;	
				}

				// Worked example: two plain contents of 100 and 20 bytes give content_part_len =
				// (5+100) + (5+20) = 130.
				content_part_len += YPacket2Define.CONTENT_HEADER_LEN + content_len;
			}

			
			// 3.header part 작성
			offset = 0;
			
			// The header fields are written from offset 0 at the widths in YPacket2Define, with
			// the lengths and count as decimal text.
			len = YPacket2Define.HEADER_LEN_01_PROTOCOL; 
			NetByte.encodeString(YPacket2Define.PROTOCOL, 		stream, 	offset, 	len);
			offset += len;
			
			len = YPacket2Define.HEADER_LEN_02_MSG_TYPE; 
			NetByte.encodeString(vMsgType, stream, offset, len);
			offset +=len;
			
			len = YPacket2Define.HEADER_LEN_03_JSON_CHARSET;  
			NetByte.encodeString(jsonCharset, 	stream, 	offset, 	len);
			offset +=len;
			
			len = YPacket2Define.HEADER_LEN_04_JSON_PART_LEN; 
			NetByte.encodeString(json_part_len+"", 	stream, 	offset, 	len);
			offset +=len;
			
			len = YPacket2Define.HEADER_LEN_05_CONTENT_COUNT;
			NetByte.encodeString(content_count+"", 	stream, 	offset, 	len);
			offset +=len;

			len = YPacket2Define.HEADER_LEN_06_CONTENT_PART_LEN;
			NetByte.encodeString(content_part_len+"", stream, 	offset,	len);
			offset +=len;
			
			
			
		} catch (Exception e) {e.printStackTrace();setErrMsg(e); return -1;}
		
		
		// Total packet length: an 85-byte header, a 40-byte JSON part and 130 content bytes give
		// 255.
		return YPacket2Define.HEADER_LEN + json_part_len + content_part_len;
	}

	/**
	 * Reads len bytes of the content's file into dst at off.
	 * 
	 * @return 0, ERR_INSUFFICIENT_BUFFER when dst is too small, ERR_FILE when the file can't be read
	 */
	int readContentFile(Map<String, Object> content, byte[] dst, int off, int len) {
		FileInputStream fis = null;
		try {
			// The path must be a String stored under F_FILEPATH. A missing file or any other
			// failure lands in the second catch.
			fis = new FileInputStream(new File((String) content.get(YPacket2Define.F_FILEPATH)));
			// One read call fills dst starting at off. An off/len range outside dst throws
			// IndexOutOfBoundsException, which is reported as ERR_INSUFFICIENT_BUFFER.
			fis.read(dst, off, len);
			return 0;
		} catch (IndexOutOfBoundsException e) {
			setErrMsg("content=%s stream_len=%s read error=%s", content, dst.length, e);
			return YPacket2Define.ERR_INSUFFICIENT_BUFFER;
		}
		catch (Exception e) {
			setErrMsg("content=%s read error=%s", content, e);
			return YPacket2Define.ERR_FILE;
		}
		finally {
			try {
				// If the file never opened, fis is null and the resulting exception is swallowed
				// here.
				fis.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Rebuilds a stored packet file with new user elements. It reads the file's header, JSON part
	 * and content part, replaces "u" in the JSON and copies the content part unchanged. The stored
	 * JSON is parsed as plain text, and the content bytes are copied without any encryption step.
	 */
	@SuppressWarnings("unchecked")
	public int encodeWithYPacket(byte[] buff, String vMsgType, Map userElements, String vYPacketFile) {
		int offset=0, len = 0;
		int ypacket_content_part_len;
		int ypacket_json_part_len; 
		int json_part_len = 0; 
		byte json_part[] = null;
		RandomAccessFile raf = null;
		Map<String, Object>  main_part = null;
		int ypacket_content_count;
		
		if (buff == null) {
			setErrMsg("buff is null");
			return -1;
		}

		
		//------------------------
		// 1.ypacket 파일로 부터 main_part정보 읽는다.
		//   (json_part_len, content_cout, content_part_len)
		//------------------------
		byte[] temp = new byte[ YPacket2Define.HEADER_LEN ];
		// The three lengths are parsed from their fixed header positions, 60, 70 and 75.
		try {
			raf  = new RandomAccessFile( vYPacketFile, "r");

			raf.seek(0);
			raf.read(temp, 0, YPacket2Define.HEADER_LEN);
			ypacket_json_part_len 	   = Util.atoi(NetByte.decodeString(temp, YPacket2Define.HEADER_POS_04_JSON_PART_LEN, 	 YPacket2Define.HEADER_LEN_04_JSON_PART_LEN));
			ypacket_content_count 	   = Util.atoi(NetByte.decodeString(temp, YPacket2Define.HEADER_POS_05_CONTENT_COUNT, 	 YPacket2Define.HEADER_LEN_05_CONTENT_COUNT));
			ypacket_content_part_len   = Util.atoi(NetByte.decodeString(temp, YPacket2Define.HEADER_POS_06_CONTENT_PART_LEN, YPacket2Define.HEADER_LEN_06_CONTENT_PART_LEN));


			//------------------------
			// 2.main_part 정보 buff에 작성
			//------------------------
			byte[] json_main_part = new byte[ypacket_json_part_len];			
			raf.read(json_main_part, 0, ypacket_json_part_len);
			main_part = json.readValue(json_main_part, new TypeReference<Map<String,Object>>() {});


			// A missing or non-list "cl" entry is replaced by an empty list, so the rewritten JSON
			// always carries a contents list.
			Object o = main_part.get(YPacket2Define.JSON_PART_CONTENTS);
			if ( o == null || (o instanceof List )== false)
				main_part.put(YPacket2Define.JSON_PART_CONTENTS, new ArrayList());

			main_part.put(YPacket2Define.JSON_PART_USER, userElements);
			
			stream = buff;
			NetByte.clear(stream);
			                                 		
			json_part = json.writeValueAsBytes(main_part);	
			json_part_len = json_part.length;

			offset = YPacket2Define.HEADER_LEN;
			
			if (json_part_len > 0) {
				len = json_part_len;
				NetByte.arraycopy(json_part, 0, stream, offset, len);
				offset += len;
			}			
			
			// The content part is copied from just past the old JSON part to just past the new
			// one, so the JSON may change size. For example, an old JSON of 200 bytes and a new
			// one of 150 copies from file offset 285 to buffer offset 235.
			raf.seek( YPacket2Define.HEADER_LEN + ypacket_json_part_len);
			raf.readFully(stream, YPacket2Define.HEADER_LEN + json_part_len, ypacket_content_part_len);			
			
			
			//3.header part 작성
			if (userElements.containsKey("charset"))
				jsonCharset = (String) userElements.get("charset");
			
			// When userElements has "charset", that value goes into the header and stays in
			// jsonCharset for later calls. A null userElements fails at that check and returns -1.
			offset = 0;
			
			len = YPacket2Define.HEADER_LEN_01_PROTOCOL; 
			NetByte.encodeString(YPacket2Define.PROTOCOL, 		stream, 	offset, 	len);
			offset += len;
			
			len = YPacket2Define.HEADER_LEN_02_MSG_TYPE; 
			NetByte.encodeString(vMsgType, stream, offset, len);
			offset +=len;
			

			len = YPacket2Define.HEADER_LEN_03_JSON_CHARSET;  
			NetByte.encodeString(jsonCharset, 	stream, 	offset, 	len);
			offset +=len;
			
			len = YPacket2Define.HEADER_LEN_04_JSON_PART_LEN; 
			NetByte.encodeString(json_part_len+"", 	stream, 	offset, 	len);
			offset +=len;
			
			len = YPacket2Define.HEADER_LEN_05_CONTENT_COUNT;
			NetByte.encodeString(ypacket_content_count+"", 	stream, 	offset, 	len);
			offset +=len;

			len = YPacket2Define.HEADER_LEN_06_CONTENT_PART_LEN;
			NetByte.encodeString(ypacket_content_part_len+"", stream, 	offset,	len);
			offset +=len;

		} catch (ArrayIndexOutOfBoundsException e) {
			// This catch and the general one both return -1.
			setErrMsg("buffer is too small to write data.");
			return -1;
		} catch (Exception e) {
			setErrMsg(e); return -1;
		}
		finally {
			try {
				// If the file never opened, raf is null and the resulting exception is swallowed
				// here.
				raf.close();
			} catch (Exception e) {}
		}

		// Example: a header of 85, a new JSON part of 150 and a content part of 1000 give 1235.
		return YPacket2Define.HEADER_LEN + json_part_len + ypacket_content_part_len;
	}	
	
}
