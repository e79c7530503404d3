/*
 * Parses one packet laid out as a fixed header (protocol, message type, JSON charset, JSON part
 * length, file count, file part length) followed by a JSON part. For each file there is then a
 * fixed file header (a "FILES" tag, info length, data length), a JSON info block and the raw data.
 * decode(String) loads a whole packet file into mStream and walks it with a RandomAccessFile,
 * returning 0 on success. decode(byte[],int) walks a caller's array in place and returns 0 while
 * data is still incomplete and 1 on success. Both fill the header fields, mElements and mFiles,
 * and copyFile uses the OFFSET and LENGTH entries to write file data out of mStream.
 */
package bririvio.net.packet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.type.TypeReference;

import bririvio.template.ErrorMsg;
import bririvio.util.Filex;
import bririvio.util.NetByte;
import bririvio.util.Util;

/**
 * Parses a packet into header fields, a JSON map and per-file metadata. File data stays in mStream
 * (the caller's array, or the bytes of a decoded file): each file entry records LENGTH and OFFSET,
 * and copyFile writes that slice of mStream.
 */
public  class YPacketDecoder<T> extends ErrorMsg {

	/**
	 * Refers to the array last decoded; the byte-array decode keeps the caller's array rather than
	 * a copy, so that array must not be overwritten before getJson or copyFile.
	 */
	byte[]  mStream=null;
	int mCurrentPos=0;
	int mMaxLength=0;
	/**
	 * Holds one map per file in packet order: the parsed info JSON plus the LENGTH and OFFSET
	 * entries that decode adds; each decode clears it first.
	 */
	List<Map<String, String>> mFiles = new ArrayList<Map<String,String>>();

	String 	protocol;
	String msgType;
	String 	jsonCharset;
	int 	jsonPartLength;
	int 	fileCount;
	int 	filePartLength;

	public String  getProtocol() {
		return protocol;
	}
	public String  getMsgType() {
		return msgType;
	}
	public String getCharset() {
		return jsonCharset;
	}
	public int getJsonPartLength() {
		return jsonPartLength;
	}
	public int getFileCount() {
		return fileCount;
	}
	public int getFilePartLength() {
		return filePartLength;
	}
	/**
	 * The JSON part starts right after the fixed header; this is valid only after a decode that
	 * read the header.
	 */
	public String getJson() {
		return NetByte.decodeString(mStream,YPacketDefine.HEADER_LEN,getJsonPartLength());
	}  

	/**
	 * Returns the header and JSON part together as text, leaving out the file part.
	 */
	public String getPacketContentUtilJson() {
		return NetByte.decodeString(mStream,0,YPacketDefine.HEADER_LEN + getJsonPartLength());
	}  

	ObjectMapper mJson=null;

	public 	YPacketDecoder() {
		mJson=new ObjectMapper();
		mJson.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
	}

	Map<String,T>  mElements = null;
	public Map<String,T>	getElements() { 
		return mElements;
	}
	public List<Map<String,String>>	getFiles() {
		return mFiles;
	}

	/**
	 * Empties mElements in place, so any caller still holding that map (as YPacket does) sees it
	 * empty; the header fields and mStream are left as they are.
	 */
	public void	clear() {
		if(mElements != null) {
			mElements.clear();
		}
		mFiles.clear();
	}
	public int decode(String file) {
		RandomAccessFile raf=null;
		// Every header and file-header field is read into this 40-byte array, so each field length
		// must fit in it.
		byte[] temp = new byte[40];
		mFiles.clear();
		try {
			raf = new RandomAccessFile(file,"r");
			// copyFile and getJson read mStream, so the file's bytes are kept there.
			mStream = new byte[(int) raf.length()];
			// readFully leaves the file pointer at the end, hence the seek back to the protocol
			// field before parsing.
			raf.readFully(mStream);
			mMaxLength = mStream.length;
			raf.seek(YPacketDefine.HEADER_POS_01_PROTOCOL);
			// The header fields follow each other, so the sequential reads below depend on their
			// order matching the YPacketDefine layout.
			raf.read(temp,0,YPacketDefine.HEADER_LEN_01_PROTOCOL);
			protocol=NetByte.decodeString(temp,0,YPacketDefine.HEADER_LEN_01_PROTOCOL);

			raf.read(temp,0,YPacketDefine.HEADER_LEN_02_MSG_TYPE);
			msgType=NetByte.decodeString(temp,0,YPacketDefine.HEADER_LEN_02_MSG_TYPE);

			raf.read(temp,0,YPacketDefine.HEADER_LEN_03_JSON_CHARSET);
			jsonCharset=NetByte.decodeString(temp,0,YPacketDefine.HEADER_LEN_03_JSON_CHARSET);

			raf.read(temp,0,YPacketDefine.HEADER_LEN_04_JSON_PART_LEN);
			jsonPartLength=Util.atoi(NetByte.decodeString(temp,0, YPacketDefine.HEADER_LEN_04_JSON_PART_LEN));
			raf.read(temp, 0, YPacketDefine.HEADER_LEN_05_FILE_COUNT);
			fileCount=Util.atoi(NetByte.decodeString(temp,0, YPacketDefine.HEADER_LEN_05_FILE_COUNT));
			raf.read(temp, 0, YPacketDefine.HEADER_LEN_06_FILE_PART_LEN);
			filePartLength=Util.atoi(NetByte.decodeString(temp,0, YPacketDefine.HEADER_LEN_06_FILE_PART_LEN));

			//json
			byte[] json_buff= new byte[jsonPartLength];
			raf.read(json_buff, 0,jsonPartLength);

			// Jackson maps the values to T; the file pointer now sits on the first file header.
			mElements = mJson.readValue(json_buff,new TypeReference<HashMap<String, T>>(){});

			HashMap<String, String> file_info =null;
			int     file_header_length=0;
			int    file_data_length=0;
			int  offset=0;
			String file_begin_sign="";

			// offset tracks the absolute position in mStream. For example, with a 50-byte JSON
			// part, a first file with 30 bytes of info and 100 of data gets OFFSET = HEADER_LEN +
			// 50 + FILE_HEADER_LEN + 30, and the next file header starts 100 bytes later.
			offset = YPacketDefine.HEADER_LEN + jsonPartLength;
			for (int i=0; i < getFileCount() ; i++) {
				//file header
				raf.read(temp,0,YPacketDefine.FILE_HEADER_LEN_01_TAG);
				file_begin_sign = NetByte.decodeString(temp,0,YPacketDefine.FILE_HEADER_LEN_01_TAG);

				raf.read(temp,0,YPacketDefine.FILE_HEADER_LEN_02_HEADER_LEN);
				file_header_length=Util.atoi(NetByte.decodeString(temp,0,YPacketDefine.FILE_HEADER_LEN_02_HEADER_LEN));

				raf.read(temp,0,YPacketDefine.FILE_HEADER_LEN_03_BODY_LEN);
				file_data_length=Util.atoi(NetByte.decodeString(temp,0,YPacketDefine.FILE_HEADER_LEN_03_BODY_LEN));

				// The tag is checked only after both lengths are read; a wrong tag stops decoding
				// with -1, and mFiles keeps the files parsed before it.
				if (!"FILES".equals(file_begin_sign)) {
					setErrMsg("invalid file_begin_sign=[{}]",file_begin_sign);
					return -1;
				}

				byte[] file_header_buff= new byte[file_header_length];
				raf.read(file_header_buff, 0, file_header_length);

				offset = offset  + YPacketDefine.FILE_HEADER_LEN + file_header_length;

				HashMap<String,String> file_info1 = mJson.readValue(file_header_buff,new TypeReference<HashMap<String, Object>>(){});
				file_info1.put(YPacketFileField.LENGTH, ""+file_data_length);
				file_info1.put(YPacketFileField.OFFSET, ""+offset );
				offset += file_data_length;
				// The data is skipped here; its position in mStream is recorded.
				raf.skipBytes(file_data_length);

				mFiles.add(file_info1);
			}
			// Success is 0 here, unlike the byte-array decode, which returns 1.
			return 0;
		}catch (Exception e) {
			setErrMsg(e.getMessage());
			return -1;
		}finally {
			try {
				raf.close();
			}catch (Exception e) {
			}
		}

	}
	/* stream -----start */
	public int decode(byte[] stream,int length) {
		// -1  :  fail. format is invalid
		//  0  : lack of data. 
		//  >0 : success
		int offset =0;
		int expected_length=0;
		// Every call starts over from offset 0 and clears mFiles, so a caller receiving data piece
		// by piece can call again with the same array and a larger length after a 0 result.
		mStream=stream;
		mMaxLength=length;
		mFiles.clear();

		// 接続直後は必ずheaderが来ていないと読み込めない。
		if (length < YPacketDefine.HEADER_LEN) {
			return 0;
		}

		//protocol 
		protocol = NetByte.decodeString(mStream,0, YPacketDefine.HEADER_LEN_01_PROTOCOL);

		//msg_type
		msgType = NetByte.decodeString(mStream,
				YPacketDefine.HEADER_POS_02_MSG_TYPE, YPacketDefine.HEADER_LEN_02_MSG_TYPE);

		//json_charset
		jsonCharset =NetByte.decodeString(mStream,
				YPacketDefine.HEADER_POS_03_JSON_CHARSET, YPacketDefine.HEADER_LEN_03_JSON_CHARSET);

		//json_part
		jsonPartLength =Util.atoi(NetByte.decodeString(mStream,
				YPacketDefine.HEADER_POS_04_JSON_PART_LEN, YPacketDefine.HEADER_LEN_04_JSON_PART_LEN));

		fileCount =Util.atoi(NetByte.decodeString(mStream,
				YPacketDefine.HEADER_POS_05_FILE_COUNT, YPacketDefine.HEADER_LEN_05_FILE_COUNT));

		filePartLength = Util.atoi(NetByte.decodeString(mStream,
				YPacketDefine.HEADER_POS_06_FILE_PART_LEN, YPacketDefine.HEADER_LEN_06_FILE_PART_LEN));

		// The header fields are already set when this returns 0, so the getters show the announced
		// lengths of an incomplete packet.
		expected_length = YPacketDefine.HEADER_LEN + getJsonPartLength() + getFilePartLength();
		if (length < expected_length) {
			return 0;
		}
		offset += YPacketDefine.HEADER_LEN;

		try {
			// Jackson parses only the JSON part's slice of the array.
			mElements = mJson.readValue(mStream, offset,  getJsonPartLength(), new TypeReference<HashMap<String, T>>(){} );
		}catch (Exception e) {
			setErrMsg("can't parse json part. e=[{}]",e);
			return -1;
		}
		offset += getJsonPartLength();

		HashMap<String, String> file_info =null;
		int     file_header_length=0;
		int    file_data_length=0;

		int len=0;
		String file_begin_sign="";
		for (int i=0; i < getFileCount() ; i++) {
			//file header
			expected_length= offset+ YPacketDefine.FILE_HEADER_LEN ;
			if (length < expected_length) {
				return 0;
			}

			len=YPacketDefine.FILE_HEADER_LEN_01_TAG;
			file_begin_sign = NetByte.decodeString(mStream,offset, len);
			offset += len;

			len = YPacketDefine.FILE_HEADER_LEN_02_HEADER_LEN;
			file_header_length=Util.atoi(NetByte.decodeString(mStream,offset,len));
			offset += len;

			len = YPacketDefine.FILE_HEADER_LEN_03_BODY_LEN;
			file_data_length=Util.atoi(NetByte.decodeString(mStream,offset,len));
			offset += len;

			// A wrong tag means a malformed packet rather than a short one, so this returns -1 and
			// not 0.
			if (!"FILES".equals(file_begin_sign)) {
				setErrMsg("invalid file_begin_sign=[{}]",file_begin_sign);
				return -1;
			}

			expected_length =offset + file_header_length +  file_data_length ;
			if (length < expected_length) {
				return 0;
			}

			//file info
			try {
				file_info = mJson.readValue(mStream, offset, file_header_length,  new TypeReference<HashMap<String, Object>>(){});
			}  catch (Exception e) {
				setErrMsg("can't parse json of fileinfo");
				return -1;
			}
			offset += file_header_length;
			file_info.put(YPacketFileField.LENGTH, ""+file_data_length);
			// OFFSET is recorded after skipping the info block, so it marks the first data byte.
			file_info.put(YPacketFileField.OFFSET, ""+offset );
			offset += file_data_length;

			mFiles.add(file_info);
		}
		return 1;
	}

	/**
	 * Writes LENGTH bytes starting at OFFSET in mStream and does not close the stream. A bad
	 * index, a missing entry or a write failure returns -1, with the index, stream and entry in
	 * the message.
	 */
	public int copyFile(int i, OutputStream os) {
		Map<String,String>  file_info=null;
		try {
			file_info= getFiles().get(i);
			int length= Util.atoi(file_info.get(YPacketFileField.LENGTH));
			os.write(mStream, Util.atoi(file_info.get(YPacketFileField.OFFSET)), length);
			return length;
		}catch (Exception e) {
			 setErrMsg("index=[{}] stream=[{}] file_info=[{}]", i, mStream, file_info);
			return -1;
		}
	}

	/**
	 * Creates the parent directory through Filex.makeDir, writes through the stream version and
	 * closes the file in finally; returns the byte count or -1.
	 */
	public int copyFile(int i, String file) {
		FileOutputStream fos=null;
		try {
			String dir=new File(file).getParent();
			int n_res =  Filex.makeDir(dir);
			if (n_res < 0) {
				setErrMsg("can't create dir=[{}]",dir);
				return -1;
			}
			fos = new FileOutputStream(new File(file));
			return copyFile(i,fos);
		} catch(Exception e) {
			setErrMsg(e);
			return -1;
		}finally {
			try {
				if (fos != null ) fos.close();
			}catch(Exception e){
			}
		}
	}



}
