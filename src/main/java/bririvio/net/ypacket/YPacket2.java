/*
 * Sends and receives framed messages over the connection inherited from Net, reusing one write
 * buffer and one read buffer across calls. Each send asks the encoder to fill writeBuffer, then
 * writes that many bytes and times only the write with the SpeedGun. waitMessage reads the
 * fixed-length header and takes the JSON and content part lengths from it. It then reads the rest
 * into readBuffer and hands the bytes to the decoder. The accessors and copyFile then read the
 * decoded elements and bodies. setSessionKey and setmCipherMode push one shared AES instance and
 * the cipher mode into both encoder and decoder, so they take effect only for traffic after they
 * are called.
 */
package bririvio.net.ypacket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.IvParameterSpec;

import bririvio.net.Net;
import bririvio.security.AES;
import bririvio.util.NetByte;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

public class YPacket2 extends Net {
	
	public static final String ERROR_PREFIX = "SSERR";
	public static final String PACKET_ERROR = "SSERR_PACKET";
	public static final String SOCKET_ERROR = "SSERR_SOCKET";
	public static final String NODATA =       "SSERR_NODATA";
	/**
	 * Returned by every send overload when the encoder reports a negative length; a failed socket
	 * write returns -1 instead, so callers can tell the two apart.
	 */
	public final static int ERROR_ENCODING = -10000;
	
	
	/**
	 * Every constructor sizes both buffers from this value. A received packet, header included,
	 * must fit in readBuffer or waitMessage rejects it as PACKET_ERROR.
	 */
	int defaultBufferSize = 1024;
	byte [] writeBuffer = null;
	byte [] readBuffer = null;
	
	SpeedGun speedGun = new SpeedGun();
	
	YPacket2Encoder encoder = new YPacket2Encoder();
	YPacket2Decoder decoder = new YPacket2Decoder();
	
	/**
	 * Byte counts of the last encoded and last received packet. getLastWritePacket,
	 * getLastReadPacket and saveReadPacket use them to copy exactly that prefix of the buffers.
	 */
	int lastWriteLen = 0;
	int lastReadLen = 0;
	
	
	/**
	 * The same instance is handed to encoder and decoder by reference once setSessionKey succeeds,
	 * so a later key change reaches both.
	 */
	AES mAes= new AES("AES/CBC/PKCS5Padding");
	byte [] sessionKey;
	
	public int mCipherMode = 0;
	public int getmCipherMode() {
		return mCipherMode;
	}

	/**
	 * The decoder decrypts only when the mode is greater than zero, so setting 0 turns decryption
	 * off on the receive side.
	 */
	public void setmCipherMode(int mCipherMode) {
		this.mCipherMode = mCipherMode;
		this.encoder.setCipher(mCipherMode); 
		this.decoder.setCipher(mCipherMode);
	}

	public byte[] getSessionKey() {
		return sessionKey;
	}

	/**
	 * The field is assigned before the key is checked, so after a rejected key getSessionKey still
	 * returns it. The method returns -1 with the AES error text, and the encoder and decoder keep
	 * whatever AES instance they had before.
	 */
	public int setSessionKey(byte[] sessionKey) {
		this.sessionKey = sessionKey;
		if(mAes.setKey(sessionKey) < 0) {
			this.setErrMsg(mAes.getErrMsg());
			return -1;
		}
		
		this.encoder.setmAes(this.mAes);
		this.decoder.setmAes(this.mAes);
		
		return 0;
	}

	public YPacket2() {
		this.setWriteBufferSize(this.defaultBufferSize);
		this.setReadBufferSize(this.defaultBufferSize);
	}
	
	public YPacket2(String host_ip, int host_port) {
		super();
		this.setHostIP(host_ip);
		this.setHostPort(host_port);
		
		this.setWriteBufferSize(this.defaultBufferSize);
		this.setReadBufferSize(this.defaultBufferSize);
	}
	
	public YPacket2(Socket socket) {
		super(socket);
		
		this.setWriteBufferSize(this.defaultBufferSize);
		this.setReadBufferSize(this.defaultBufferSize);
	}
	
	/**
	 * Allocates a fresh array and drops the old contents. Resizing readBuffer after waitMessage
	 * loses the packet that copyFile, getLastReadPacket and saveReadPacket read from.
	 */
	public void setWriteBufferSize(int size) {
		this.writeBuffer = new byte[size];
	}
	public void setReadBufferSize(int size) {
		this.readBuffer = new byte[size];
	}
	
	public long runningTime() {
		return this.speedGun.getElapsedTime();
	}
	
	/**
	 * Returns 1 on success, ERROR_ENCODING when encoding fails, or -1 when the write fails.
	 * runningTime then reports how long the write took.
	 */
	public int send(String msg_type, Map ht) {
		
		this.lastWriteLen = 0;
		
		this.lastWriteLen  = this.encoder.encode(this.writeBuffer, msg_type, ht);
		if(this.lastWriteLen < 0) {
			this.setErrMsg(this.encoder.getErrMsg());
			return ERROR_ENCODING;
		}
		
		this.speedGun.start();
		if(this.write(this.writeBuffer, 0, this.lastWriteLen) == false) {
			return -1;
		}
		this.speedGun.stop();
		
		return 1;
	}
	
	/**
	 * Same return codes as the two-argument send. Only the encoding step differs: it goes through
	 * encodeWithYPacket with the given file path.
	 */
	public int send(String msg_type, Map ht, String ypacket_file) {
		
		this.lastWriteLen = 0;
		
		this.lastWriteLen  = this.encoder.encodeWithYPacket(this.writeBuffer, msg_type, ht, ypacket_file);
		if(this.lastWriteLen < 0) {
			this.setErrMsg(this.encoder.getErrMsg());
			return ERROR_ENCODING;
		}
		
		this.speedGun.start();
		if(this.write(this.writeBuffer, 0, this.lastWriteLen) == false) {
			return -1;
		}
		this.speedGun.stop();
		
		return 1;
	}

	
	
	/**
	 * Same flow as the other send overloads, but the content bodies and their descriptors come
	 * from the given contents maker.
	 */
	public int send(String msg_type, Map ht, YPacket2ContentsMaker cmaker) {
		
		this.lastWriteLen = 0;
		
		this.lastWriteLen  = this.encoder.encode(this.writeBuffer, msg_type, ht, cmaker);
		if(this.lastWriteLen < 0) {
			this.setErrMsg(this.encoder.getErrMsg());
			return ERROR_ENCODING;
		}
		
		this.speedGun.start();
		if(this.write(this.writeBuffer, 0, this.lastWriteLen) == false) {
			return -1;
		}
		this.speedGun.stop();
		
		return 1;
	}
	
	
	/**
	 * Loads the session key into mAes. It returns 0 on success, or -1 with the AES error wrapped
	 * in the message.
	 */
	public int decryptContent() {
		int offset = YPacket2Define.HEADER_LEN;
		
		byte [] Iv = new byte[16];
		AlgorithmParameterSpec paramSpec = new IvParameterSpec(Iv);
		
		byte [] encBuffer = new byte[2048*1024];
		
		
		// set Key
		if(this.mAes.setKey(this.sessionKey) < 0) {
			this.setErrMsg("fail to set session key E[" + this.mAes.getErrMsg() + "]");
			return -1;
		}
		
		
		return 0;
		
	}
	
	/**
	 * Returns the decoded message type, or one of NODATA, SOCKET_ERROR or PACKET_ERROR. Those
	 * error results all begin with ERROR_PREFIX.
	 */
	public String waitMessage() {
		int n_res = 0;
		// The decoder empties its maps in place, and userElements here points to the same map. Any
		// map a caller got earlier from getElements is therefore emptied as well.
		this.decoder.clear();
		
		//////////////////////////////////////////////////////
		// read net stream..
		//////////////////////////////////////////////////////
		NetByte.clear(this.readBuffer);
		// A TIMEOUT result means no packet arrived and is reported as NODATA. Any other negative
		// result is reported as a socket error.
		n_res = this.read(this.readBuffer, 0, YPacket2Define.HEADER_LEN);
		if(n_res == TIMEOUT) {
			return NODATA;
		}
		if(n_res < 0) {
			return SOCKET_ERROR;
		}
		
		//////////////////////////////////////////////////////
		// json_part_length
		//////////////////////////////////////////////////////
		String json_part_length_str = NetByte.decodeString(this.readBuffer, 
				YPacket2Define.HEADER_POS_04_JSON_PART_LEN, 
				YPacket2Define.HEADER_LEN_04_JSON_PART_LEN);
		
		int json_part_length = Util.atoi(json_part_length_str);
		
		if(json_part_length < 0) {
			setErrMsg("json part length=%s invalid.", json_part_length_str);
			return PACKET_ERROR;
		}
		
		//////////////////////////////////////////////////////
		// content_part_length
		//////////////////////////////////////////////////////
		String content_part_length_str = NetByte.decodeString(this.readBuffer, 
				YPacket2Define.HEADER_POS_06_CONTENT_PART_LEN, 
				YPacket2Define.HEADER_LEN_06_CONTENT_PART_LEN);
		int content_part_length = Util.atoi(content_part_length_str);
		
		if(content_part_length < 0) {
			setErrMsg("content part length=%s invalid.", content_part_length_str);
			return PACKET_ERROR;
		}
		
		// The second length is compared against what is left after the first instead of summing
		// them, so two large header values cannot overflow int and slip past the check. With the
		// default 1024-byte buffer, both parts together may use at most 1024 minus HEADER_LEN
		// bytes.
		int max_remain_length = this.readBuffer.length - YPacket2Define.HEADER_LEN;
		if(json_part_length > max_remain_length || content_part_length > max_remain_length - json_part_length) {
			setErrMsg("packet length json=%s content=%s exceeds read buffer size=%s.", 
					json_part_length_str, content_part_length_str, this.readBuffer.length);
			return PACKET_ERROR;
		}
		
		int remain_length = json_part_length + content_part_length;
		
		// A header-only packet, with both lengths zero, skips the second read and goes straight to
		// decoding.
		if(remain_length > 0) {
			n_res = this.read(this.readBuffer, YPacket2Define.HEADER_LEN, remain_length);
			if(n_res < 0) {
				return SOCKET_ERROR;
			}
		}
		
		// Set before decoding, so even when decode fails, getLastReadPacket and saveReadPacket
		// still return the bytes that arrived.
		this.lastReadLen = YPacket2Define.HEADER_LEN + remain_length;
		
		//////////////////////////////////////////////////////
		// decoding..
		//////////////////////////////////////////////////////
		n_res = this.decoder.decode(this.readBuffer, this.lastReadLen);
		if(n_res < 0) {
			setErrMsg(this.decoder.getErrMsg());
			return PACKET_ERROR;
		}
		
		
		// Keeps a reference to the decoder's map, not a copy.
		this.userElements = this.decoder.getUserElements();
		
		return this.decoder.getMsgType();
	}
	
	
	public int getLastWriteLen() {
		return lastWriteLen;
	}

	public int getLastReadLen() {
		return lastReadLen;
	}

	/**
	 * Returns a copy of the last encoded packet, or null after printing the stack trace if the
	 * copy fails.
	 */
	public byte[] getLastWritePacket() {
		try {
		
			byte [] buff =  new byte[this.lastWriteLen];
			System.arraycopy(this.writeBuffer, 0, buff, 0, this.lastWriteLen);
			
			return buff;
		
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public byte[] getLastReadPacket() {
		try {
		
			byte [] buff =  new byte[this.lastReadLen];
			System.arraycopy(this.readBuffer, 0, buff, 0, this.lastReadLen);
			
			return buff;
		
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the number of bytes written, or -1 with the exception stored as the error message.
	 * Closing a stream that was never opened throws inside the finally block, and that exception
	 * is ignored.
	 */
	public int saveReadPacket(String file) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(file));
			
			fos.write(this.readBuffer, 0, this.lastReadLen);
			
			return this.lastReadLen;
			
		}catch(Exception e) {
			this.setErrMsg(e);
			return -1;
		}finally {
			try {
				fos.close();
			}catch(Exception e) {}
		}
	}
	
	/**
	 * Stays null until the first successful decode. getNewReadHashMap copies it, so the caller's
	 * map survives the clear at the next waitMessage. With the field still null, putAll throws
	 * NullPointerException.
	 */
	Map<String, Object> userElements = null;
	public Map<String, Object> getNewReadHashMap() {
		Map<String, Object> e = new HashMap<String, Object>();
		e.putAll(this.userElements);
		
		return e;
	}
	
	/**
	 * When nothing has been decoded this returns the fixed text rather than null. A missing key
	 * returns null. A value that JSON parsed as a number or an object is not a String, and the
	 * cast throws ClassCastException.
	 */
	public String getString(String key) {
		if(this.userElements == null) {
			return "no elements. may be decode fail.";
		}
		return (String)this.userElements.get(key);
	}
	/**
	 * -888888 marks that nothing has been decoded. The same String cast applies as in getString.
	 */
	public int getInt(String key) {
		if(this.userElements == null) {
			return -888888;
		}
		return Util.atoi((String)this.userElements.get(key));
	}
	
	public Map<String, Object> getElements() {
		return this.userElements;
	}
	
	/**
	 * Each map describes one content from the JSON part; the decoder has added the offset of that
	 * content in readBuffer.
	 */
	public List<Map<String, Object>> getContents() {
		return this.decoder.getContents();
	}
	
	/**
	 * Writes body i from readBuffer and returns its length, or -1 with the decoder's message
	 * copied here.
	 */
	public int copyFile(int i, OutputStream os) {
		int n_res = this.decoder.copyFile(i, os);
		if(n_res < 0) {
			this.setErrMsg(this.decoder.getErrMsg());
		}
		return n_res;
	}
	public int copyFile(int i, String file) {
		int n_res = this.decoder.copyFile(i, file);
		if(n_res < 0) {
			this.setErrMsg(this.decoder.getErrMsg());
		}
		return n_res;
	}
}
