package bririvio.net;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import bririvio.template.ErrorMsg;

/**
 * TCP 연결 기능 모음
 * 
 */
public class Net extends ErrorMsg{
	/**
	 * Negative codes mean failure, and TIMEOUT matches the value read() returns on a timeout, so
	 * callers can compare a read() result with it directly.
	 */
	public static final int PACKET_ERROR = -101;
	/** 에러발생 */
	public static final int ERROR = -1;
	/** 타임아웃발생 (점검요망)*/
	public static final int TIMEOUT = -100;
	/** 초기 상태 */
	public static final int INIT = 300;
	/** 서버와 접속되었다. */
	public static final int CONNECT = 100;
	/** 쓰기 명령이 성공했다. */
	public static final int WRITEOK = 101;
	/** 수신 대기 중 */
	public static final int WAITDATA = 102;
	/** 읽기 명령이 성공했다 */
	public static final int READOK = 104;
	/** 서버와 접속 종료된 상태이다. */
	public static final int CLOSEOK = 105;
	
	
	
	/** 줄바꿈 문자열 ("\r\n")*/
	public static final String RN = "\r\n";
	
	
	
	/** 현재상태 */
	private int     m_status = INIT;
	/**
	 * read_status and write_status keep the last read and write results apart, while m_status
	 * holds whichever operation ran last.
	 */
	private int     read_status = INIT;
	private int     write_status = INIT;

	/** 소켓 설정 값 */
	private int     SOCKET_TIMEOUT = 5000; 
	private String  mHostIP = "";
	private int     mHostPort = -1;
	/**
	 * A null local IP skips bind in makeSocket; local port 0 lets the OS choose the port.
	 */
	private String  mLocalIP = null;
	private int     mLocalPort = 0;
	
	/** 입력스트림 */
	private InputStream mInputStream = null;
	/** 출력스트림 */
	private OutputStream mOutputStream = null;
	/** 데이터입력스트림 */
	private DataInputStream mDataInputStream = null;
	/** Text 입력스트림 */
	private BufferedReader mBufferedReader = null;
	/** Text 출력스트림 */
	private PrintWriter mPrintWriter = null;
	
	/** 소켓통로 */
	private Socket mSocket = new Socket();
	
	/** 서버로 부터 접속된 소켓 */
	private boolean bServerMode = false;
	private boolean bIsConnected = false;
	private long mLastUsedTime = 0;
	
	/**
	 * @param host_ip String 접속 서버 IP
	 * @param host_port int 접속 서버 PORT
	 */
	public Net(String host_ip, int host_port) {
		mHostIP = host_ip;
		mHostPort = host_port;
		bServerMode = false;
	}
	
	/**
	 * 접속서버IP와 자신의 IP가 여러개인 경우 설정함 
	 * 
	 * @param host_ip
	 * @param host_port
	 * @param local_ip
	 */
	public Net(String host_ip, int host_port, String local_ip) {
		mHostIP = host_ip;
		mHostPort = host_port;
		mLocalIP = local_ip;
		bServerMode = false;
	}

	/**
	 * 접속서버IP와 자신의 IP가 여러개인 경우 설정 + Port 설정
	 * 
	 * @param host_ip
	 * @param host_port
	 * @param local_ip
	 * @param local_port
	 */
	public Net(String host_ip, int host_port, String local_ip, int local_port) {
		mHostIP = host_ip;
		mHostPort = host_port;
		mLocalIP = local_ip;
		mLocalPort = local_port;
		bServerMode = false;
	}
	
	/**
	 * @param socket 클라이언트 소켓 
	 */
	public Net(Socket socket){
		// Server mode: the socket comes from an accept and is already connected, so makeSocket
		// only sets up the streams and reads the peer address.
		mSocket = socket;
		bServerMode = true;
		makeSocket();
	}
	
	
	/**
	 * mSocket is an unconnected Socket here; setHostInfo or setSocket must run before makeSocket.
	 */
	public Net(){
	}
	
	/**
	 *  개별적으로 클라이언트 정보를 설정한다.
	 * 
	 */
	public void setHostInfo(String host_ip, int host_port){
		mHostIP = host_ip;
		mHostPort = host_port;
		bServerMode = false;
	}
	
	/**
	 * 서버로 부터 접속된 클라이언트 소켓 설정
	 * 
	 * @param socket
	 */
	public void setSocket(Socket socket){
		mSocket = socket;
		bServerMode = true;
		makeSocket();
	}

	public void setHostIP(String ip){mHostIP = ip;}
	public void setHostPort(int port){mHostPort = port;}
	
	/**
	 * 접속된 대상 IP 
	 */
	@Override
	public String toString(){
		return getHostIP();
	}
	
	public String clientString(){
		return "host(" + getHostIP() + ") port(" + getHostPort() + ")";
	}
	
	/** 접속 PORT */
	public int getHostPort(){ return mHostPort;}
	
	/** 접속 유무 */
	public boolean isConnected(){ return bIsConnected;}
	
	/** 접속 HOST IP */
	public String getHostIP(){ return mHostIP;}
	
	
	/**  서버 접속*/
	public boolean makeSocket(){ return makeSocket(SOCKET_TIMEOUT);}
	public boolean makeSocket(int timeout_millis)
	{
		try
		{
			// Client mode closes any previous connection and builds a new Socket on every call,
			// because a closed Socket cannot be connected again.
			if(bServerMode == false)
			{
				close();
				mSocket = new Socket();
				// bind has to come before connect; a Socket cannot be bound after it is connected.
				if(mLocalIP != null)
					mSocket.bind( new InetSocketAddress(mLocalIP,mLocalPort) );
				mSocket.connect(new InetSocketAddress(mHostIP, mHostPort), timeout_millis);
			}
			else
			{
				// In server mode the host IP becomes the peer address, so toString and
				// clientString show who connected.
				mHostIP = mSocket.getInetAddress().getHostAddress();
			}
			mInputStream	= mSocket.getInputStream();
			mDataInputStream= new DataInputStream(mInputStream);
			mOutputStream	= mSocket.getOutputStream();
			// The DataInputStream and the BufferedReader share one InputStream, and the reader may
			// buffer bytes ahead. Don't mix the text read() with byte reads on one connection.
			mBufferedReader	= new BufferedReader( new InputStreamReader(mInputStream) );
			// Autoflush is on, so each println is flushed.
			mPrintWriter	= new PrintWriter(mOutputStream,true);

			
			// Read timeout in milliseconds, 5000 = 5 seconds. If it can't be set, setSoTimeOut
			// closes the connection and this method fails.
			setSoTimeOut(SOCKET_TIMEOUT); /* 5초 타임아웃 */
			
			m_status = CONNECT;
			bIsConnected = true;
			
			setErrMsg("");
			mLastUsedTime = System.currentTimeMillis();
			return true;
		} catch (Exception e) {
			setErrMsg(e.getMessage());
			m_status = ERROR;
			return false;
		}
		
	}
	
	/** 수신 버퍼 크기 조회 */
	public int getReceiveBufferSize(){
		// -1 means the query failed and the error message holds the reason.
		int buffer_size = -1;
		try {
			buffer_size = mSocket.getReceiveBufferSize();
		} catch (Exception e) {
			setErrMsg(e.getMessage());
		}
		return buffer_size;
	}
	
	/** 송신 버퍼 크기 조회 */
	public int getSendBufferSize(){
		int buffer_size = -1;
		try {
			buffer_size = mSocket.getSendBufferSize();
		} catch (Exception e) {
			setErrMsg(e.getMessage());
		}
		return buffer_size;
	}
	
	/** 수신 버퍼 크기 설정 */
	public boolean setReceiveBufferSize(int buffer_size){
		try {
			mSocket.setReceiveBufferSize(buffer_size);
			return true;
		} catch (Exception e) {
			setErrMsg(e.getMessage());
			return false;
		}
	}
	
	/** 송신 버퍼 크기 설정 */
	public boolean setSendBufferSize(int buffer_size){
		try {
			mSocket.setSendBufferSize(buffer_size);
			return true;
		} catch (Exception e) {
			setErrMsg(e.getMessage());
			return false;
		}
	}
	
	public long getLastUsedTime(){ return mLastUsedTime;}
	
	/** 수신 타임아웃 설정 (1000:1초)  */
	public boolean setSoTimeOut(int millis){
		try {
			mSocket.setSoTimeout(millis);
			return true;
		} catch (Exception e) {
			setErrMsg(e.getMessage());
			m_status = ERROR;
			
			// A socket whose timeout could not be set is closed rather than kept.
			close();
			return false;
		}
	}
	
	/**
	 * 로컬 IP 
	 * @return
	 */
	public String getLocalIP(){return mLocalIP;}
	
	/**
	 * 로컬 포트
	 * @return
	 */
	public int getLocalPort(){
		try{
			// After close() mSocket is null, so the exception is caught and 0 is returned.
			return mSocket.getLocalPort();
		}catch(Exception e){
			return 0;
		}
	}

	/**
	 * 접속된 포트 번호
	 * @return
	 */
	public int getPort() {
		try {
			return mSocket.getPort();
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Blocks until exactly len bytes fill data[off, off+len). Returns len, -1 on error or end of
	 * stream, or TIMEOUT. A timeout does not close the connection, and bytes already read in that
	 * call are not counted.
	 */
	public int read(byte[] data,int off,int len) {
		if (isConnected() == false) {
			setErrMsg("NOT CONNECTED");
			m_status = ERROR;
			read_status = ERROR;
			return -1;
		}
		if(len < 1){
			setErrMsg("read length=%s must be larger than 0",len);
			m_status = ERROR;
			read_status = ERROR;
			return -1;
		}
		if(data == null)
		{
			setErrMsg("read stream is null");
			m_status = ERROR;
			read_status = ERROR;
			return -1;
		}

		int total_read_bytes = 0;
		int remain_bytes = len;
		int read_bytes = 0;
		try
		{
			m_status = WAITDATA;
			read_status = WAITDATA;
			do
			{
				// Checked before every read. Example: data.length 10, off 4, len 8 needs 12, so it
				// returns -1 before reading anything.
				if(data.length < off + total_read_bytes + remain_bytes)
				{
					m_status = ERROR;
					read_status = ERROR;
					setErrMsg(
							"read buffer size=[{}] is small. size=[{}] to read"
							, data.length
							, off + total_read_bytes + remain_bytes
							);
					return -1;
				}
				read_bytes = mDataInputStream.read(data, off + total_read_bytes , remain_bytes);

				// 수신 시간 기록
				mLastUsedTime = System.currentTimeMillis();

				// -1 from the stream means the peer closed it. This path returns an error but
				// leaves the connection open.
				if(0 < read_bytes)
				{
					total_read_bytes += read_bytes;
					remain_bytes -=  read_bytes;
				}
				else
				{
					m_status = ERROR;
					read_status = ERROR;
					setErrMsg("read total_read_bytes=[" + total_read_bytes + "] return value=["+read_bytes+"]");
					return -1;
				}
			}
			while(total_read_bytes!=len);
			
			m_status = READOK;
			read_status = READOK;

			return total_read_bytes;
		} catch (InterruptedIOException iioe) {
			setErrMsg(iioe.getMessage());
			m_status = TIMEOUT;
			read_status = TIMEOUT;
			return TIMEOUT;

		} catch (IOException e) {
			setErrMsg(e.getMessage());
			m_status = ERROR;
			read_status = ERROR;
			close();
			return -1;

		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg(e.getMessage());
			m_status = ERROR;
			read_status = ERROR;
			close();
			return -1;
		}
	}
	
	/**
	 *  한줄 읽기 전용
	 *  
	 * @return string line or null 
	 */
	public String readLine()
	{
		// byte 단위 읽기
		byte[] bb = new byte[1];
		// Reads one byte at a time through read(byte[],int,int), so nothing is buffered ahead. It
		// stops at '\n' and drops '\r'. After 4096 characters with no newline it returns what it
		// has, and the rest is left for the next call. Each byte becomes one char, with no charset
		// decoding.
		StringBuffer sb = new StringBuffer();
		int cnt = 0;
		int max_len = 4096;
		
		while(cnt < max_len)
		{
			int res = read(bb, 0, 1);
			
			if(res == -1) return null;
			if(res == TIMEOUT) return null;
			if((char) bb[0] == '\n') break; // 한줄 완료 시 
			
			// 캐리지리턴은 제외
			if((char) bb[0] != '\r') sb.append((char) bb[0]); 
			
			cnt++;
		}
		return sb.toString();
	}
	
	/**
	 * 데이터 수신  
	 * 
	 * @return
	 */
	public String read() {
		if (isConnected() == false) {
			setErrMsg("NOT CONNECTED");
			m_status = ERROR;
			read_status = ERROR;
			return null;
		}
		String str = null;
		try {
			// Uses the platform default charset; null means the peer closed the stream.
			str = mBufferedReader.readLine();
			if(str != null)
			{
				m_status = READOK;
				read_status = READOK;
				
				// 수신 시간 기록
				mLastUsedTime = System.currentTimeMillis();
				
				return str;
			}
			
			setErrMsg("readLine returned null");
			m_status = ERROR;
			read_status = ERROR;
			return null;
		} catch (InterruptedIOException iioe) {
			// A timeout sets no error message and leaves the connection open.
			m_status = TIMEOUT;
			read_status = TIMEOUT;
			return null;

		} catch (IOException e) {
			setErrMsg(e.getMessage());
			m_status = ERROR;
			read_status = ERROR;
			close();
			return null;

		} catch (Exception e) {
			setErrMsg(e.getMessage());
			m_status = ERROR;
			read_status = ERROR;
			close();
			return null;
		}
	}

	
	/** 
	 * Byte 쓰기 전용 
	 * 
	 * @param data
	 * @return
	 */
	public boolean write(byte[] data) {
		// Null data closes the connection, unlike the not-connected case.
		if(data == null){
			setErrMsg("data is null");
			m_status = ERROR;
			write_status = ERROR;
			
			close();
			return false;
		}
		return write(data, 0, data.length);
	}
	
	/** 
	 * Byte 쓰기 전용  
	 * 
	 * @param data
	 * @return
	 */
	public boolean write(byte[] data,int off,int len){
		if (isConnected() == false) {
			setErrMsg("NOT CONNECTED");
			m_status = ERROR;
			write_status = ERROR;
			return false;
		}
		try {
			mOutputStream.write(data, off, len);
			mOutputStream.flush();
			m_status = WRITEOK;
			write_status = WRITEOK;
			
			// 송신 시간 기록
			mLastUsedTime = System.currentTimeMillis();
			return true;
			
		} catch(ArrayIndexOutOfBoundsException e){
			setErrMsg("bytes stream length is short.");
			m_status = ERROR;
			write_status = ERROR;
			close();
			return false;
			
		} catch (Exception e) {
			setErrMsg(e);
			m_status = ERROR;
			write_status = ERROR;
			close();
			return false;
		}
	}
	
	/**
	 * 데이터 쓰기  
	 * 
	 * @param data
	 * @return
	 */
	public boolean write(String data) {
		if (isConnected() == false) {
			setErrMsg("NOT CONNECTED");
			m_status = ERROR;
			write_status = ERROR;
			return false;
		}
		try{
			// println appends the platform line separator, not RN.
			mPrintWriter.println(data);
			mPrintWriter.flush();
			// PrintWriter hides I/O errors, so a failed send is found through checkError.
			if(mPrintWriter.checkError()) throw new IOException("write fail");
			m_status = WRITEOK;
			write_status = WRITEOK;
			
			// 송신 시간 기록
			mLastUsedTime = System.currentTimeMillis();
			return true;
			
		} catch (Exception e) {
			setErrMsg(e.getMessage());
			m_status = ERROR;
			write_status = ERROR;
			close();
			return false;
		}
	}
	
	/** 읽기 상태 */
	public int getReadStatus(){ return read_status;}
	
	/** 쓰기상태 */
	public int getWriteStatus(){ return write_status;}
	
	/**
	 * 에러 발생 유무.
	 * 
	 * @return false:에러발생, true:에러없음.
	 */
	public boolean isError(){	
		if(m_status != Net.ERROR) return true; 
		else return false;
	}
	
	/**
	 * 네트워크 접속 중단 */
	public void close() {
		// Can be called more than once. Each failure is ignored so the rest still close.
		// Client-mode makeSocket makes a new socket after this. An ERROR status is kept.
		if(m_status != ERROR) m_status = CLOSEOK;

		try{
			if(mInputStream != null)
				mInputStream.close();
		}catch(Exception e){}
		mInputStream = null;

		try{
			if(mOutputStream != null)
				mOutputStream.close();
		}catch(Exception e){}
		mOutputStream = null;
		
		try{
			if(mDataInputStream != null)
				mDataInputStream.close();
		}catch(Exception e){}
		mDataInputStream = null;
		
		try{
			if(mBufferedReader != null)
				mBufferedReader.close();
		}catch(Exception e){}
		mBufferedReader = null;

		try{
			if(mPrintWriter != null)
				mPrintWriter.close();
		}catch(Exception e){}
		mPrintWriter = null;
			
		try{
			if(mSocket !=null)
				mSocket.close();
		}catch(Exception e){}
		mSocket = null;
		// read and write reject calls with NOT CONNECTED from here on.
		bIsConnected = false;
	}
	
	/** 현재 시간 */
	public long getLongTime() {
		return System.currentTimeMillis();
	}

	/**
	 *  소켓 얻기
	 * 
	 * @return
	 */
	public Socket getSocket(){
		return mSocket;
	}
	
	/**
	 * 현재 상태가 타임아웃 인가.
	 * @return boolean
	 */
	public boolean isTimeOut(){
		if(m_status == TIMEOUT) return true;
		else return false;
	}
	
	/**
	 * 상태 코드에 대한 상태 문자열 
	 * @param n
	 * @return
	 */
	public String getMeanOfCode(int n) {
		// Only TIMEOUT and ERROR have names; every other code falls to UNKNOWN.
		switch (n) {
			case Net.TIMEOUT:
				return "TIMEOUT";
			case Net.ERROR:
				return "ERROR";
			default:
				return "UNKNOWN code=["+n+"]";
		}
	}
}
