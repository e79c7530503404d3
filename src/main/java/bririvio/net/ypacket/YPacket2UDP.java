/*
 * Sends packets over UDP, encoding into the buffer the UDP base class provides and decoding
 * replies from that same buffer. sendAsync encodes and sends. sendSync also reads one reply,
 * decodes it and checks that its type is one greater than the request's. One encoder and one
 * decoder serve every call on the instance, so their state reflects the last packet.
 */
package bririvio.net.ypacket;

import java.util.HashMap;
import java.util.Map;

import bririvio.net.UDP;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

public class YPacket2UDP extends UDP 
{

	YPacket2Encoder encoder = new YPacket2Encoder();	
	YPacket2Decoder decoder = new YPacket2Decoder();
	

	public YPacket2UDP() {
		super();
	}
	
	public YPacket2UDP(int buffer_size) {
		super(buffer_size);
	}
	
	/**
	 * Calls the base class's no-argument constructor implicitly.
	 */
	public YPacket2UDP(String ip, int port) {
		setHost(ip, port);
	}
	
	public YPacket2UDP(String ip, int port, int buffer_size) {
		super.bufferSize(buffer_size);
		setHost(ip, port);
	}
	

	public void setBufferSize(int size) {
		super.bufferSize(size);
	}
	/**
	 * Returns the user elements of the last decoded reply.
	 */
	public Map getResponseElements() {
		return decoder.getUserElements();
	}
			
	public int sendSync(String type, Map<String, String> data) {
		return sendSync(type, data, null);
	}

	public int sendSync(String type, Map data, YPacket2ContentsMaker cmaker) {
		int n_res, read_len, response_type;

		n_res = sendAsync(type, data, cmaker);
		if(n_res < 0) return n_res;
		
		read_len = read();
		if (read_len < 0) return read_len;

		n_res = decoder.decode(getBuffer(), read_len);
		if(n_res < 0) {
			setErrMsg(decoder.getErrMsg());
			return n_res;
		}

		response_type = Util.atoi(decoder.getMsgType());
		
		// Types are compared as numbers: request "1000" expects reply 1001, and a mismatch returns
		// -2.
		if (Util.atoi(type)+1 != response_type) {
			setErrMsg("response type error. request=%s, response=%s", type, decoder.getMsgType());
			return -2;
		}				
		return response_type;
	}
	
	public int sendAsync(String type, Map data) {
		return sendAsync(type, data, null);
	}
	
	public int sendAsync(String type, Map data, YPacket2ContentsMaker cmaker) {
		int n_res;
		
		// Encoding writes into the base buffer, and send is given the encoded length.
		n_res = encoder.encode(getBuffer(), type, data, cmaker);
		if(n_res < 0) {
			setErrMsg("can't encode. data=%s, err=%s", data, encoder.getErrMsg());
			return -1;
		}
		
		return send(n_res);
	}
	
	public static void main(String[] args) {
		try {
			YPacket2UDP send = new YPacket2UDP();
			send.setHost("127.0.0.1", 4444);
			Map<String, String> map = new HashMap<String, String>();
			SpeedGun sg = new SpeedGun();
			sg.start();
			// Reuses one map and overwrites "result" on each pass. Each call serializes the
			// current values, so every packet carries its own i.
			for(int i=0; i<1000; ++i) {
				map.put("result", i+"");
				map.put("res_yn", "y");
				send.sendAsync("1000", map);
			}
			send.close();
			sg.stop();
			Util.llog(sg.getElapsedTime());
			
			
		} catch (Exception e) {}
	}
	
}
