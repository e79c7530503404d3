/*
 * Sends and receives framed messages over the connection that Net manages. Each Send encodes a
 * message type, a value map and optional file entries into one reusable write buffer through
 * YPacketEncoder, then writes the bytes while SpeedGun times the write. waitMessage reads the
 * fixed header into the read buffer, uses its JSON and file part lengths to read the rest, and
 * passes the bytes to YPacketDecoder. The decoded map and file list stay in this object and in the
 * decoder until the next waitMessage, which reuses both the buffer and the decoder, so getters and
 * copyFile must run before the next receive.
 */
package bririvio.net.packet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bririvio.net.Net;
import bririvio.util.NetByte;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

public class YPacket<T> extends Net {
	/**
	 * waitMessage returns these strings instead of a message type; all start with ERROR_PREFIX, so
	 * a caller can tell a failure from a real type.
	 */
	public static final String ERROR_PREFIX = "SSERR";

	public static final String PACKET_ERROR = ERROR_PREFIX + "_PACKET";

	public static final String SOCKET_ERROR = ERROR_PREFIX + "_SOCKET";
	public static final String NODATA = ERROR_PREFIX + "_NODATA";
	/**
	 * Send returns this when encoding fails, which keeps it apart from the -1 returned when the
	 * socket write fails.
	 */
	public static final int ERROR_ENCODING = -10000;

	/**
	 * Every constructor uses this size for both buffers; the read buffer size caps a whole
	 * received packet (header, JSON and files), which waitMessage checks.
	 */
	int mDefaultBufferSize = 1024;

	byte[] mWriteBuffer = null;
	byte[] mReadBuffer = null;
	/**
	 * Started and stopped around the socket write in each Send; runningTime reports what it
	 * measured.
	 */
	SpeedGun  mSpeedGun = new SpeedGun();

	YPacketEncoder mEncoder = new YPacketEncoder();
	YPacketDecoder<T>  mDecoder = new YPacketDecoder<T>();
	/**
	 * These mark how much of each buffer belongs to the last packet; the getLast methods and
	 * saveReadPacket copy only that prefix.
	 */
	int  lastWriteLen = 0;
	int  lastReadLen = 0;

	public YPacket() {
		setWriteBufferSize(mDefaultBufferSize);
		setReadBufferSize(mDefaultBufferSize);
	}
	// TCP/IPの接続先を指定
	public YPacket(String host_ip, int host_port) {
		setHostIP(host_ip);
		setHostPort(host_port);
		setWriteBufferSize(mDefaultBufferSize);
		setReadBufferSize(mDefaultBufferSize);
	}

	// 既存のsocketを指定
	public YPacket(Socket socket) {
		super(socket);
		setWriteBufferSize(mDefaultBufferSize);
		setReadBufferSize(mDefaultBufferSize);
	}

	/**
	 * Replaces the buffer with a new zeroed array, so any last packet held in the old one is lost.
	 */
	public void setWriteBufferSize(int size) {
		mWriteBuffer = new byte[size];
	}

	public void setReadBufferSize(int size) {
		mReadBuffer = new byte[size];
	}
	public long runningTime() {
		return mSpeedGun.getElapsedTime();
	}
	/*
	 * send --- start
	 */
	public int  Send(String msg_type, Map<String,T> ht) {
		lastWriteLen=0;
		lastWriteLen= mEncoder.encode(mWriteBuffer, msg_type, ht);
		if (lastWriteLen < 0) {
			setErrMsg(mEncoder.getErrMsg());
			return ERROR_ENCODING;
		}

		mSpeedGun.start();
		if (!write(mWriteBuffer,0,lastWriteLen)) {
			return -1;
		}
		mSpeedGun.stop();
		return 1;
	}
	public int Send(String msg_type, Map<String,T> ht, String ypacket_file) {
		lastWriteLen=0;
		lastWriteLen = mEncoder.encodeWithYPacketFiles(mWriteBuffer, msg_type, ht, ypacket_file);
		if (lastWriteLen < 0) {
			setErrMsg(mEncoder.getErrMsg());
			return ERROR_ENCODING;
		}

		mSpeedGun.start();
		if (!write(mWriteBuffer,0,lastWriteLen)) {
			return -1;
		}
		mSpeedGun.stop();
		return 1;
	}
	public int Send(String msg_type,Map<String,T> ht, List<Map<String,String>> files) {
		lastWriteLen=0;
		lastWriteLen = mEncoder.encode(mWriteBuffer, msg_type, ht,  files);
		if (lastWriteLen < 0) {
			setErrMsg(mEncoder.getErrMsg());
			return ERROR_ENCODING;
		}
		mSpeedGun.start();
		if (!write(mWriteBuffer,0,lastWriteLen)) {
			return -1;
		}
		mSpeedGun.stop();
		return 1;
	}
	public int Send(String msg_type,Map<String,T> ht, List<Map<String,String>> files,  List<byte[]> streams) {
		lastWriteLen=0;
		lastWriteLen = mEncoder.encode(mWriteBuffer, msg_type, ht,  files, streams);
		if (lastWriteLen < 0) {
			setErrMsg(mEncoder.getErrMsg());
			return ERROR_ENCODING;
		}
		mSpeedGun.start();
		if (!write(mWriteBuffer,0,lastWriteLen)) {
			return -1;
		}
		mSpeedGun.stop();
		return 1;
	}
	/**
	 * Passes the maker's file info list and byte streams to the four-argument Send, so both lists
	 * come from the same maker.
	 */
	public int Send(String msg_type,Map<String,T> ht, YPacketFileListMaker file_list_maker) {
		return Send(msg_type, ht, 
				file_list_maker.getFileInfoList(),
				file_list_maker.getFileStreamList());
	}

	public String waitMessage() {
		int n_res=0;
		// Clearing the decoder also empties the map the previous call exposed through getElements,
		// because mElement and the decoder hold the same map; a copy from getNewReadHashMap is
		// unaffected.
		mDecoder.clear();
		mElement = null;
		NetByte.clear(mReadBuffer);
		// protocol + msg_type + json_charset + json_part_length + file_count + file_part_length 
		n_res=read(mReadBuffer,0,YPacketDefine.HEADER_LEN);
		// A read TIMEOUT is reported as NODATA, not as a socket error.
		if (n_res == TIMEOUT) {
			return NODATA;
		}
		if (n_res < 0) {
			return SOCKET_ERROR;
		}

		String  json_part_length_str=
				NetByte.decodeString(mReadBuffer,
						YPacketDefine.HEADER_POS_04_JSON_PART_LEN,
						YPacketDefine.HEADER_LEN_04_JSON_PART_LEN);
		int json_part_length = Util.atoi(json_part_length_str);
		// The lengths are header text fields parsed with Util.atoi; a negative result rejects the
		// packet before any further read.
		if (json_part_length < 0) {
			setErrMsg("json part length=[{}] invalid.", json_part_length_str);
			return PACKET_ERROR;
		}

		String  file_part_length_str = 
				NetByte.decodeString(mReadBuffer,
						YPacketDefine.HEADER_POS_06_FILE_PART_LEN,
						YPacketDefine.HEADER_LEN_06_FILE_PART_LEN);
		int file_part_length = Util.atoi(file_part_length_str);
		if (file_part_length < 0) {
			setErrMsg("file part length=[{}] invalid.", file_part_length_str);
			return PACKET_ERROR;
		}

		// The sum is taken as a long so it cannot overflow int. For example, with the default
		// 1024-byte buffer, a 300-byte JSON part and an 800-byte file part exceed 1024 whatever
		// HEADER_LEN is, so the packet is refused before its body is read.
		long total_length = (long) YPacketDefine.HEADER_LEN + json_part_length + file_part_length;
		if (total_length > mReadBuffer.length) {
			setErrMsg("packet length=[{}] exceeds read buffer size=[{}].", total_length, mReadBuffer.length);
			return PACKET_ERROR;
		}

		int remain_length = json_part_length + file_part_length;
		// The body lands right after the header in the same buffer, so the decoder sees one
		// contiguous packet starting at index 0.
		n_res = read(mReadBuffer,YPacketDefine.HEADER_LEN, remain_length);
		if (n_res < 0) {
			return SOCKET_ERROR;
		}

		lastReadLen= YPacketDefine.HEADER_LEN + remain_length; 
		// The decoder keeps a reference to mReadBuffer, so the file offsets it records point into
		// this buffer.
		n_res = mDecoder.decode(mReadBuffer,lastReadLen);
		if (n_res < 0) {
			setErrMsg(mDecoder.getErrMsg());
			return PACKET_ERROR;
		}
		mElement = mDecoder.getElements();
		return mDecoder.getMsgType();
	}	
	public int getLastWriteLen() {
		return lastWriteLen;
	}
	public int getLastReadLen() {
		return lastReadLen;
	}
	/**
	 * After an encoding failure, lastWriteLen holds the negative encoder result, so the allocation
	 * throws and null is returned.
	 */
	public byte[] getLastWritePacket() {
		byte[] buff=null;
		try {
			buff = new byte[lastWriteLen];
			System.arraycopy(mWriteBuffer, 0, buff, 0, lastWriteLen);
			return buff;
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	public byte[] getLastReadPacket() {
		byte[] buff = null;
		try {
			buff = new byte[lastReadLen];
			System.arraycopy(mReadBuffer, 0, buff, 0, lastReadLen);
			return buff;
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes only the lastReadLen bytes of the last packet; returns that count, or -1 with the
	 * exception as the error message.
	 */
	public int saveReadPacket(String file) {
		FileOutputStream fos=null;
		try {
			fos = new FileOutputStream(new File(file));
			fos.write(mReadBuffer, 0, lastReadLen);
			return lastReadLen;
		}catch (Exception e) {
			setErrMsg(e);
			return -1;
		} finally {
			try {
				fos.close();
			} catch(Exception e) {
			}
		}
	}

	//-----------------------------------------------------------------
	Map<String,T>  mElement=null;
	/**
	 * mElement is null after a failed waitMessage, so this needs a successful receive first;
	 * unlike the map from getElements, the copy survives the next receive.
	 */
	public Map<String,T>	getNewReadHashMap() {
		Map<String,T> e =new HashMap<String,T>();
		e.putAll(mElement);
		return e;
	}

	/**
	 * Returns a fixed text instead of null when nothing was decoded; a missing key yields null,
	 * and a value that is not a String throws ClassCastException.
	 */
	public String getString(String key) {
		if (mElement == null) {
			return "no elements. may be decode fail.";
		}
		return (String) mElement.get(key);
	}

	/**
	 * Returns a fixed negative sentinel when nothing was decoded; otherwise it parses the value
	 * with Util.atoi, so the value must be a String.
	 */
	public int getInt(String key) {
		if (mElement == null) {
			return -888888;
		}
		return Util.atoi((String) mElement.get(key));
	}

	public Map<String, T> getElements() {
		return mElement;
	}

	/**
	 * The list, and the offsets in it, belong to the last decoded packet and are replaced by the
	 * next waitMessage.
	 */
	public List<Map<String,String>> getFiles() {
		return mDecoder.getFiles();
	}
	/**
	 * Returns the byte count from the decoder, or a negative value with the decoder's message
	 * copied here.
	 */
	public int copyFile(int i, OutputStream os) {
		int n_res=mDecoder.copyFile(i,  os);
		if (n_res < 0) {
			setErrMsg(mDecoder.getErrMsg());
		}
		return n_res;
	}	
	public int copyFile(int i, String file) {
		int n_res=mDecoder.copyFile(i,  file);
		if (n_res < 0) {
			setErrMsg(mDecoder.getErrMsg());
		}
		return n_res;
	}	

}
