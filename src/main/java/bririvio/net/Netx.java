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
 * Socket wrapper for client and server side connections.
 */
public class Netx extends ErrorMsg {

	// ------------[STATICS]------------
	// ------------[STATUS CODE]------------
	// to add status code, register data to get error message in getMeanOfCode
	/**
	 * read() failed. (error data)
	 */
	public static final int PACKET_ERROR = -101;
	/**
	 * error code
	 */
	public static final int ERROR = -1;
	/**
	 * read() timeout error code
	 */
	public static final int TIMEOUT = -100;

	/**
	 * init code
	 */
	public static final int INIT = 300;

	/**
	 * connection completed code
	 */
	public static final int CONNECT = 100;
	/**
	 * write completed code
	 */
	public static final int WRITEOK = 101;
	/**
	 * waiting data code
	 */
	public static final int WAITDATA = 102;
	/**
	 * read() completed code
	 */
	public static final int READOK = 104;
	/*
	 * socket close code
	 */
	public static final int CLOSEOK = 105;

	public static final String RN = "\r\n";

	// ------------[NON STATICS]------------
	private int m_status = INIT;
	/**
	 * Kept apart from m_status, which follows the latest operation of either kind, so a write does
	 * not overwrite the last read outcome.
	 */
	private int read_status = INIT;
	private int write_status = INIT;

	/**
	 * default socket timeout
	 */
	private int SOCKET_TIMEOUT = 5000;

	/**
	 * host ip string
	 */
	private String m_hostIP = "";
	/**
	 * host port number
	 */
	private int m_hostPort = -1;

	private Socket m_socket = new Socket();
	private InputStream m_is = null;
	private OutputStream m_os = null;
	private DataInputStream m_dis = null;
	private BufferedReader m_br = null;
	private PrintWriter m_pw = null;

	private boolean m_server_mode = false; // server/client
	private boolean m_is_connected = false;

	private long m_last_used_time = 0; // latest time (read() or write() used)

	public Netx(String host_ip, int host_port) {
		super();

		m_hostIP = host_ip;
		m_hostPort = host_port;
		m_server_mode = false;
	}

	/**
	 * Wraps an accepted socket and sets up its streams at once. Check isConnected or isError
	 * afterwards.
	 */
	public Netx(Socket socket) {
		super();

		m_socket = socket;
		m_server_mode = true;
		makeSocket();
	}

	public Netx() {
		super();
	}

	/**
	 * Only records the target; makeSocket does the connecting.
	 */
	public void setHostInfo(String host_ip, int host_port) {
		m_hostIP = host_ip;
		m_hostPort = host_port;
		m_server_mode = false;
	}

	public void setSocket(Socket socket) {
		m_socket = socket;
		m_server_mode = true;
		makeSocket();
	}

	public void setHostIP(String ip) {
		m_hostIP = ip;
	}

	public void setHostPort(int port) {
		m_hostPort = port;
	}

	@Override
	public String toString() {
		return getHostIP();
	}

	public String clientString() {
		return "host(" + getHostIP() + ") port(" + getHostPort() + ")";
	}

	/**
	 * get host port
	 * 
	 * @return port number
	 */
	public int getHostPort() {
		return m_hostPort;
	}

	/**
	 * socket status (connected)
	 * 
	 * @return boolean (is_connected)
	 */
	public boolean isConnected() {
		return m_is_connected;
	}

	/**
	 * host ip address
	 * 
	 * @return host ip address (format:'eee.ddd.ccc.bbb')
	 */
	public String getHostIP() {
		return m_hostIP;
	}

	/**
	 * make socket to connect
	 * 
	 * @return boolean (true or false)
	 */
	public boolean makeSocket() {
		try {

			// Client mode drops any previous connection before dialing again. Server mode keeps
			// the accepted socket and only reads its remote address.
			if (m_server_mode == false)
				close();

			if (m_server_mode == false) {
				m_socket = new Socket();
				// SOCKET_TIMEOUT is set afterwards and bounds reads only, not this connect.
				m_socket.connect(new InetSocketAddress(m_hostIP, m_hostPort)); // TODO
																				// timeout
																				// need
																				// to
																				// socket
																				// line
																				// set
																				// call.
			} else {
				m_hostIP = m_socket.getInetAddress().getHostAddress();
			}

			m_is = m_socket.getInputStream();
			m_dis = new DataInputStream(m_is);

			m_os = m_socket.getOutputStream();

			m_br = new BufferedReader(new InputStreamReader(m_is));
			// Autoflush is on, and println ends lines with the line.separator property, not RN.
			m_pw = new PrintWriter(m_os, true);

			setSoTimeOut(SOCKET_TIMEOUT);

			m_status = CONNECT;
			m_is_connected = true;
			setErrMsg("");
			m_last_used_time = System.currentTimeMillis();
		} catch (Exception e) {
			setErrMsg(e.getMessage());
			m_status = ERROR;
			return false;
		}
		return true;
	}

	/**
	 * socket buffer size (receive size set)
	 * 
	 * @return receive buffer size
	 */
	public int getReceiveBufferSize() {
		try {
			return m_socket.getReceiveBufferSize();
		} catch (Exception e) {
			setErrMsg(e.getMessage());
			return -1;
		}
	}

	/**
	 * socket buffer size (send size set)
	 * 
	 * @return send buffer size
	 */
	public int getSendBufferSize() {
		try {
			return m_socket.getSendBufferSize();
		} catch (Exception e) {
			setErrMsg(e.getMessage());
			return -1;
		}
	}

	/**
	 * set socket receive buffer size
	 * 
	 * @param buffer_size
	 *            buffer size
	 * @return boolean (true or false)
	 */
	public boolean setReceiveBufferSize(int buffer_size) {
		try {
			m_socket.setReceiveBufferSize(buffer_size);
		} catch (Exception e) {
			setErrMsg(e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * set socket send buffer size
	 * 
	 * @param buffer_size
	 *            buffer size
	 * @return boolean (true or false)
	 */
	public boolean setSendBufferSize(int buffer_size) {
		try {
			m_socket.setSendBufferSize(buffer_size);
		} catch (Exception e) {
			setErrMsg(e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * last used time of read() or write() for socket
	 * 
	 * @return long (millisecond)
	 */
	public long getLastUsedTime() {
		return m_last_used_time;
	}

	/**
	 * socket timeout (milliseconds) when read().
	 * 
	 * @param millis
	 *            time out milliseconds
	 * @return boolean (true or false)
	 */
	public boolean setSoTimeOut(int millis) {
		try {
			m_socket.setSoTimeout(millis);
		} catch (Exception e) {
			setErrMsg(e.getMessage());
			m_status = ERROR;
			close();
			return false;
		}
		return true;
	}

	/**
	 * host local port
	 * 
	 * @return local port number
	 */
	public int getLocalPort() {
		try {
			return m_socket.getLocalPort();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * remote port of the socket
	 * 
	 * @return remote port number
	 */
	public int getPort() {
		try {
			return m_socket.getPort();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * read data into 'data' from 'offset' as long as 'len'
	 * 
	 * @param data
	 *            socket data buffer
	 * @param off
	 *            offset
	 * @param len
	 *            read length
	 * @return int (read size.error return -1 or Netx.TIMEOUT)
	 */
	public int read(byte[] data, int off, int len) {
		if (isConnected()) {
		} else {
			setErrMsg("NOT CONNECTED");
			m_status = ERROR;
			read_status = ERROR;
			return ERROR;
		}
		if (len < 1) {
			setErrMsg("read length must be larger than 0");
			m_status = ERROR;
			read_status = ERROR;
			return ERROR;
		}
		if (data == null) {
			setErrMsg("read stream is null");
			m_status = ERROR;
			read_status = ERROR;
			return ERROR;
		}

		int total_read_bytes = 0;
		int remain_bytes = len;
		int read_bytes = 0;

		try {
			m_status = WAITDATA;
			read_status = WAITDATA;
			do {
				// size verify
				if (data.length < off + total_read_bytes + remain_bytes) {
					// error
					m_status = ERROR;
					read_status = ERROR;
					setErrMsg("read buffer size=[{}] is small. size=[{}] to read",
							data.length, off + total_read_bytes + remain_bytes);
					return ERROR;
				}

				// read data
				read_bytes = m_dis.read(data, off + total_read_bytes, remain_bytes);

				m_last_used_time = System.currentTimeMillis();

				// With remain_bytes above 0 this can only be -1, end of stream. The timestamp
				// above is still updated, and the socket stays open with isConnected true.
				if (read_bytes <= 0) {
					// error
					m_status = ERROR;
					read_status = ERROR;
					setErrMsg("read total_read_bytes=[" + total_read_bytes + "] return value=[" + read_bytes + "]");
					return ERROR;
				} else {
					// success
					total_read_bytes += read_bytes;
					remain_bytes -= read_bytes;
				}
			} while (total_read_bytes != len);

			m_status = READOK;
			read_status = READOK;
			return total_read_bytes;
		} catch (InterruptedIOException e) {
			// timeout error
			setErrMsg(e.getMessage());
			m_status = TIMEOUT;
			read_status = TIMEOUT;
			return TIMEOUT;
		} catch (IOException e) {
			setErrMsg(e.getMessage());
			m_status = ERROR;
			read_status = ERROR;
			close();
			return ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg(e.getMessage());
			m_status = ERROR;
			read_status = ERROR;
			close();
			return ERROR;
		}
	}

	/**
	 * reads one line byte by byte (up to 4096 bytes), dropping '\r'
	 * 
	 * @return line without line break, or null on error or timeout
	 */
	public String readLine() {
		byte[] bb = new byte[1];
		StringBuffer sb = new StringBuffer();
		int res, max_len = 4096;
		// Each byte takes its own read() call and can wait the full socket timeout. After 4096
		// bytes without '\n' the partial line is returned and the rest stays in the stream.
		for (int cnt = 0; cnt < max_len; cnt++) {
			res = this.read(bb, 0, 1);
			if (res == ERROR) {
				return null;
			}
			if (res == TIMEOUT) {
				return null;
			}
			// '\n' ends the line and is not kept, and '\r' is dropped wherever it appears.
			if ((char) bb[0] == '\n')
				break;
			if ((char) bb[0] == '\r')
				continue;
			// The byte is cast straight to char, so only single-byte characters come through
			// unchanged. Bytes from 0x80 up become U+FF80 to U+FFFF.
			sb.append((char) bb[0]);
		}
		return sb.toString();
	}

	/**
	 * socket read. blocking until receiving data
	 * 
	 * @return data read(string)
	 */
	public String read() {
		if (isConnected()) {
		} else {
			setErrMsg("NOT CONNECTED");
			m_status = ERROR;
			read_status = ERROR;
			return null;
		}

		String str = null;
		try {
			// m_br reads ahead from the same stream that read(byte[],int,int) and readLine() use,
			// so mixing it with those can lose bytes. It decodes with the platform default
			// charset. Null means end of stream, and the socket is not closed then.
			str = m_br.readLine();
			if (str != null) {
				m_status = READOK;
				read_status = READOK;
				m_last_used_time = System.currentTimeMillis();
			} else {
				setErrMsg("readLine returned null");
				m_status = ERROR;
				read_status = ERROR;
				return null;
			}
		} catch (InterruptedIOException e) {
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

		return str;
	}

	/**
	 * socket write
	 * 
	 * @param data
	 *            write data
	 * @return boolean (true or false)
	 */
	public boolean write(byte[] data) {
		// Unlike the not-connected case, null data also closes the connection.
		if (data == null) {
			setErrMsg("data is null");
			m_status = ERROR;
			write_status = ERROR;
			close();
			return false;
		} else {
			return write(data, 0, data.length);
		}
	}

	/**
	 * socket write
	 * 
	 * @param data
	 *            write data
	 * @param off
	 *            offset
	 * @param len
	 *            write size (length)
	 * @return boolean (true or false)
	 */
	public boolean write(byte[] data, int off, int len) {
		if (isConnected()) {
		} else {
			setErrMsg("NOT CONNECTED");
			m_status = ERROR;
			write_status = ERROR;
			return false;
		}
		try {

			m_os.write(data, off, len);
			m_os.flush();

			m_status = WRITEOK;
			write_status = WRITEOK;
			m_last_used_time = System.currentTimeMillis();
		} catch (ArrayIndexOutOfBoundsException e) {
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
		return true;
	}

	/**
	 * socket write
	 * 
	 * @param data
	 *            write data
	 * @return boolean (true or false)
	 */
	public boolean write(String data) {
		if (isConnected()) {
		} else {
			setErrMsg("NOT CONNECTED");
			m_status = ERROR;
			write_status = ERROR;
			return false;
		}
		try {

			// PrintWriter does not throw IOException, so a failed send is found through
			// checkError.
			m_pw.println(data);
			m_pw.flush();
			if (m_pw.checkError())
				throw new IOException("write fail");

			m_status = WRITEOK;
			write_status = WRITEOK;
			m_last_used_time = System.currentTimeMillis();

		} catch (Exception e) {
			setErrMsg(e.getMessage());
			m_status = ERROR;
			write_status = ERROR;
			close();
			return false;
		}
		return true;
	}

	/**
	 * socket receive status (last call: read())
	 * 
	 * @return int (status flag)
	 */
	public int getReadStatus() {
		return read_status;
	}

	/**
	 * socket send status (last call: write())
	 * 
	 * @return int (status flag)
	 */
	public int getWriteStatus() {
		return write_status;
	}

	/**
	 * error checker
	 * 
	 * @return boolean (true or false)
	 */
	public boolean isError() {
		if (m_status == ERROR)
			return true;
		else
			return false;
	}

	/**
	 * close socket and net information
	 */
	public void close() {
		// Error paths that call close keep ERROR, so isError() is still true afterwards.
		if (m_status != ERROR)
			m_status = CLOSEOK;

		try {
			if (m_is != null)
				m_is.close();
		} catch (Exception e) {
		}
		m_is = null;
		try {
			if (m_os != null)
				m_os.close();
		} catch (Exception e) {
		}
		m_os = null;
		try {
			if (m_dis != null)
				m_dis.close();
		} catch (Exception e) {
		}
		m_dis = null;

		try {
			if (m_br != null)
				m_br.close();
		} catch (Exception e) {
		}
		m_br = null;

		try {
			if (m_pw != null)
				m_pw.close();
		} catch (Exception e) {
		}
		m_pw = null;

		try {
			if (m_socket != null)
				m_socket.close();
		} catch (Exception e) {
		}

		// From here getSocket returns null, the buffer-size getters return -1 and the port getters
		// return 0. makeSocket in server mode then fails until setSocket supplies a new socket.
		m_socket = null;

		m_is_connected = false;
	}

	/**
	 * get system long time value
	 * 
	 * @return long (milliseconds)
	 */
	public long getLongTime() {
		return System.currentTimeMillis();
	}

	/**
	 * get socket
	 * 
	 * @return socket
	 */
	public Socket getSocket() {
		return m_socket;
	}

	/**
	 * is socket timeout or not
	 * 
	 * @return true or false
	 */
	public boolean isTimeOut() {
		if (m_status == TIMEOUT)
			return true;
		else
			return false;
	}

	/**
	 * meaning of a status code
	 */
	public String getMeanOfCode(int n) {
		// Only TIMEOUT and ERROR have names, so 104 (READOK) gives "UNKNOWN code=[104]".
		String str = "";
		switch (n) {
		case (TIMEOUT):
			str = "TIMEOUT";
			break;
		case (ERROR):
			str = "ERROR";
			break;
		default:
			str = "UNKNOWN code=[" + n + "]";
		}
		return str;
	}
}
