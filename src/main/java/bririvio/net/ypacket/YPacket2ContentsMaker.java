/*
 * Builds the list of content descriptors that the encoder turns into a packet's content part. Each
 * add method appends one map holding the body length as a decimal string, a name, an optional
 * encoding and charset, and a source type. The source type says whether the bytes sit in the map
 * or stay at a file path to be read later. The add methods return the new list size, or -1 with
 * the error message set. getJsonPartContents gives copies without the bytes, path and source type,
 * keeping only length, name, encoding and charset.
 */
package bririvio.net.ypacket;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bririvio.template.ErrorMsg;
import bririvio.util.Debug;
import bririvio.util.Filex;

public class YPacket2ContentsMaker extends ErrorMsg {

	List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
	
	/**
	 * An index out of range returns null instead of throwing.
	 */
	public Map<String, Object> getContent(int i) {
		try {
			return this.contents.get(i);
		}catch(Exception e) {
			return null;
		}
	}
	/**
	 * Returns the live list, so changes a caller makes to it change what gets encoded.
	 */
	public List<Map<String, Object>> getContents() {
		return this.contents;
	}
	public void clear() {
		this.contents.clear();
	}
						   

	/**
	 * 텍스트를  contents 에 추가함.
	 * @param 텍스트 내용
	 * @param 파일이름
	 * @param 바디의 인코딩방법. YPacket2Define.C_ENCODING_???
	 * @param 텍스트 charset
	 * @return
	 */
	public int addText(String text, String name, String enc, String charset) {
		// The length is the byte count after encoding, not the character count; "héllo" in UTF-8
		// gives 6. A null charset uses the platform default. An unknown charset name throws, and
		// the method returns -1.
		try {
			 Map<String, Object> content = new HashMap<String, Object>();

			byte [] ba = charset == null ? text.getBytes() : text.getBytes(charset);
			content.put(YPacket2Define.F_LENGTH, (ba.length) +"");

			content.put(YPacket2Define.F_NAME, name);

			if(enc != null) content.put(YPacket2Define.F_ENCODING, enc);
			
			if(charset != null) content.put(YPacket2Define.F_CHARSET, charset);
			
			content.put(YPacket2Define.F_SOURCE_TYPE, YPacket2Define.C_SOURCE_TYPE_STREAM);
			content.put(YPacket2Define.F_STREAM, ba);
			
			this.contents.add(content);
			
			return this.contents.size();
			
		}catch(Exception e) {
			this.setErrMsg(e);
			return -1;
		}
	}
	
	
	
	/**
	 * 바이트 스트림을 contents 에 추가함.
	 * @param 스트림 내용
	 * @param 파일이름
	 * @param 스트림의 encoding방법. YPacket2Define.C_ENCODING_???
	 * @param charset
	 * @return
	 */
	public int addStream(byte [] stream, String name, String enc, String charset) {
		try {
			 Map<String, Object> content = new HashMap<String, Object>();

			// A null stream throws NullPointerException here, which is caught and gives -1. The
			// array is stored by reference, so later changes by the caller alter the body that
			// gets encoded.
			int length = stream.length;
			content.put(YPacket2Define.F_LENGTH, length +"");

			content.put(YPacket2Define.F_NAME, name);

			if(enc != null) content.put(YPacket2Define.F_ENCODING, enc);
			
			if(charset != null) content.put(YPacket2Define.F_CHARSET, charset);
			
			content.put(YPacket2Define.F_SOURCE_TYPE, YPacket2Define.C_SOURCE_TYPE_STREAM);
			content.put(YPacket2Define.F_STREAM, stream);
			
			this.contents.add(content);
			
			Debug.log("%s %s", this.contents, this.contents.size());
			
			return this.contents.size();
			
		}catch(Exception e) {
			this.setErrMsg(e);
			return -1;
		}
	}
	
	
	public int addContent(String filepath) {
		return this.addContent(filepath, null, YPacket2Define.C_SOURCE_TYPE_FILE);
	}
	public int addContent(String filepath, String name) {
		return this.addContent(filepath, name, YPacket2Define.C_SOURCE_TYPE_FILE);
	}
	/**
	 * A negative size from Filex.getSize marks an unreadable file. In stream mode the whole file
	 * is read into memory now and kept in the map. Any other source type stores only the path, and
	 * the file is read when the packet is encoded. A size above Integer.MAX_VALUE does not survive
	 * the int cast.
	 */
	public int addContent(String filepath, String name, String source_type) {
			FileInputStream fis = null;
			try {
				 Map<String, Object> content = new HashMap<String, Object>();

				// A null name defaults to the file's last path segment; for example "/tmp/a/b.txt"
				// gives "b.txt".
				if(name == null) { name = new File(filepath).getName(); } 

				int length = (int) Filex.getSize(filepath);
				if(length < 0) { this.setErrMsg("can't read file=%s", filepath); return -1;}

	
				content.put(YPacket2Define.F_LENGTH, length +"");

				if(name == null) content.put(YPacket2Define.F_NAME, new File(filepath).getName());
				else content.put(YPacket2Define.F_NAME, name);
				
				if(YPacket2Define.C_SOURCE_TYPE_STREAM.equals(source_type)) {
					content.put(YPacket2Define.F_SOURCE_TYPE, YPacket2Define.C_SOURCE_TYPE_STREAM);
					byte [] ba = new byte[length];
	
					try {
						fis = new FileInputStream(new File(filepath));
						
						fis.read(ba);
					}catch(Exception e) {
						this.setErrMsg("can't read file=%s err=%s", filepath, e);
						return -1;
					}finally {
						try {fis.close();}catch(Exception e) {}
					}
	
					content.put(YPacket2Define.F_STREAM, ba);
				} else {
					content.put(YPacket2Define.F_SOURCE_TYPE, YPacket2Define.C_SOURCE_TYPE_FILE);
					content.put(YPacket2Define.F_FILEPATH, filepath);
				}
				this.contents.add(content);
				
				return this.contents.size();
				
			}catch(Exception e) {
				this.setErrMsg(e);
				return -1;
			}
		}
		
	/**
	 * Each map is a shallow copy, so removing the body, path and source type leaves the original
	 * descriptors intact for the encoder.
	 */
	public List<Map<String, Object>> getJsonPartContents() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for(Map<String, Object> f : contents) {
			Map<String, Object> nf = new HashMap<String, Object>();
			nf.putAll(f);
			nf.remove(YPacket2Define.F_FILEPATH);
			nf.remove(YPacket2Define.F_STREAM);
			nf.remove(YPacket2Define.F_SOURCE_TYPE);
			list.add(nf);
		}
		return list;
	}
}
