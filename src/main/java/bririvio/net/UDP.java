/*
 * Wraps one DatagramSocket and one reusable DatagramPacket that shares a single byte buffer, for
 * sending and receiving UDP datagrams. Callers fill getBuffer(), set the destination with setHost,
 * then call send with the number of bytes to transmit. read receives into the same buffer and
 * packet, so the packet's address becomes the sender's and a later send replies to it. Failures
 * return ERROR_SOCKET or ERROR_TIMEOUT, with the message kept through setErrMsg.
 */
package bririvio.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import bririvio.template.ErrorMsg;

public class UDP extends ErrorMsg{
	public static final int ERROR_TIMEOUT = -100;
	public static final int ERROR_SOCKET = -1;
	
	DatagramSocket socket = null;
	DatagramPacket packet = null;
	
	int bufferSize = 1024;      // 1Kbyte
	byte[] buffer = null;

	public UDP(){ prepare(bufferSize,-1); }
	public UDP( int buffer_size ){ prepare(buffer_size,-1); }
	
	void prepare(int buffer_size, int timeout_millis)
	{
		try
		{
			// 버퍼 설정
			if(buffer_size > 0) bufferSize = buffer_size;
			bufferSize(bufferSize);
			
			socket = new DatagramSocket();
			
			// 수신 타임아웃 설정
			if(timeout_millis > 0 && socket != null)
				setSoTimeout(timeout_millis);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void setSoTimeout(int milliseconds)
	{
		try{ socket.setSoTimeout(milliseconds); }catch(Exception e){}
	}
	
	public byte[] getBuffer(){ return buffer; }

	public int bufferSize(int size)
	{
		DatagramPacket new_packet;
		try
		{
			// Clamped to the largest IPv4 UDP payload, e.g. 70000 becomes 65507.
			if(size > 65507){ // MAX UDP LIMIT SIZE
				size = 65507;
			}
			
			bufferSize = size;
			buffer = new byte[bufferSize];
			new_packet = new DatagramPacket(buffer,buffer.length);
		}
		catch(Exception e)
		{
			setErrMsg(e);
			return ERROR_SOCKET;
		}
		
		// 기존 설정값 이전
		if(packet != null && packet.getAddress() != null){
			new_packet.setAddress(packet.getAddress());
			new_packet.setPort(packet.getPort());
		}
		
		packet = new_packet;

		return 0;
	}
	
	public int setHost(String ip, int port)
	{
		try
		{
			if(setHostIP(ip) < 0) return ERROR_SOCKET;
			setHostPort(port);
			return 0;
		}
		catch(Exception e)
		{
			setErrMsg(e);
		}
		return ERROR_SOCKET;
	}
	public int setHostIP(String  ip){
		try
		{
			// getByName may do a DNS lookup. On failure the address is unchanged and ERROR_SOCKET
			// is returned.
			packet.setAddress(InetAddress.getByName(ip));
			return 0;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			setErrMsg(e);
			return ERROR_SOCKET;
		}
	}
	public void setHostPort(int port){
		try
		{
			packet.setPort(port);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public int send(int len){
		try{
			// A len larger than the buffer throws and ends as ERROR_SOCKET.
			packet.setLength(len);
			socket.send(packet);
			return 0;
		}
		catch(Exception e){
			e.printStackTrace();
			setErrMsg(e);
		}
		return ERROR_SOCKET;
	}
	
	public int read(){
		try{
			// Restores the full length, which an earlier send or receive shrank, so incoming data
			// is not cut short.
			packet.setLength(buffer.length);
			socket.receive(packet);
			return packet.getLength();
		}
		catch(SocketTimeoutException e){
			// Only occurs after setSoTimeout sets a positive value, because the constructors pass
			// -1 and leave receive blocking.
			return ERROR_TIMEOUT;
		}
		catch(Exception e){
			setErrMsg(e);
		}
		return ERROR_SOCKET;
	}
	
	public String getSocketInfo() {
		try{
			return packet.getAddress().getHostAddress() + "/" + packet.getPort();
		}catch(Exception e){
			return "undefined";
		}
	}
	
	public void close(){
		try{ socket.close();}catch(Exception e){}
	}
	
}
