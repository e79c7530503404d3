/*
 * Base class for handlers of one datagram channel, driven by UDPSelectorThread. When the channel's
 * key is ready, the thread calls handleReadEvent or handleWriteEvent; these receive or write
 * through pooled buffers and then call the subclass's handleRead or handleWrite. Subclasses re-arm
 * interest with setOPRead, setOPWrite or setOPReset, which forward to the thread's interestOps.
 * The thread's periodic sweep reads lastActiveTime, timeout, nextOperation and nextActiveTime to
 * fire timeouts and delayed re-arming. A handler marked waiting-close closes at its next read,
 * write or timeout event, and close leaves its buffer, channel and selector fields null.
 */
package bririvio.nio.udp;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

import bririvio.collections.ByteBufferPool;

public abstract class UDPSelectorHandler
{	
	public DatagramChannel datagramChannel = null;
	public UDPSelectorThread selector = null;   // SelectionThread용 selector
	
	/**
	 * The sweep calls handleTimeout once now minus lastActiveTime exceeds this; with 20000, a
	 * handler idle for 20001 ms times out.
	 */
	int timeout     = 20000;	     // timeout in milliseconds.
	long lastActiveTime = 0;	     // last active time in milliseconds.
	/**
	 * While nextOperation is above 0, the sweep holds interest at 0 until nextActiveTime has
	 * passed, then sets interest to nextOperation and resets both to 0.
	 */
	long nextActiveTime = 0;         // next time to reactive channel operation.
	int  nextOperation  = 0;         // next channel operation.
		
	public ByteBuffer writeBuffer = null;        // write buffer.
	public ByteBuffer readBuffer  = null;        // read buffer.
	
	/**
	 * Once set, the next read, write or timeout event calls close instead of doing I/O.
	 */
	boolean isWaitingClose = false;
	
	/**
	 * Counts I/O events since the last completed handleRead or handleWrite; opEventStartTime is
	 * taken when it is 0, so getOPEventRunningTime measures a whole multi-event operation.
	 */
	int opEventCount = 0;
	
	long opEventStartTime = 0;
	
	public String ip = null;
	
	/*
	 * Constructor. Initialize the socket channel and timeout in milliseconds
	 */
	public UDPSelectorHandler(UDPSelectorThread selector, DatagramChannel sc, int read_buffer_size, int write_buffer_size, int timeout_milliseconds) 
	{	
		selector(selector);
		datagramChannel(sc);
		allocateReadBuffer(read_buffer_size);
		allocateWriteBuffer(write_buffer_size);		
		// A nonzero lastActiveTime is needed, because the sweep skips handlers whose time is 0 or
		// less.
		setCurrentTime();
		setTimeOut(timeout_milliseconds);	
	}	
	
	public void selector(UDPSelectorThread selector) {
		this.selector = selector;
	}
	
	public void datagramChannel(SelectableChannel sc) {
		// A channel that is not a DatagramChannel throws ClassCastException here. An unconnected
		// DatagramSocket reports a null address, so getHostAddress throws and ip becomes
		// "unknown".
		this.datagramChannel=(DatagramChannel)sc;
		try{
			ip= datagramChannel.socket().getInetAddress().getHostAddress();
		}catch(Exception ex) {
			ip ="unknown";
		}
	}
	
	/**
	 * The current buffer is kept only when its capacity equals size exactly; any other size takes
	 * a new buffer from the pool.
	 */
	public void allocateReadBuffer(int size)
	{
		// do nothing on buffer size match.
		if(readBuffer != null && readBuffer.capacity() == size)
		{ return;	}
		
		// or, allocate new buffer with specified size.		
		readBuffer = ByteBufferPool.getInstance().getByteBuffer(size);
	}
	
	public void allocateWriteBuffer(int size)
	{
		// do nothing on buffer size match.
		if( writeBuffer!= null && writeBuffer.capacity() == size)
		{ return;	}	
		
		// or, allocate new buffer with specified size.
		writeBuffer= ByteBufferPool.getInstance().getByteBuffer(size);
	}

	public UDPSelectorThread selector() {
		return selector;
	}

	public String socketIP() {
		return ip;
	}

	public SelectableChannel selectableChannel() {
		return datagramChannel;
	}
	
	public DatagramChannel DatagramChannel() {
		return datagramChannel;
	}

	public void setTimeOut(int n) {
		timeout=n;
	}

	public int getTimeOut() {
		return timeout;
	}

	public long getLastActiveTime() {
		return lastActiveTime;
	}

	public void setCurrentTime() {
		lastActiveTime=System.currentTimeMillis();
	}

	public String id() {
		return ""+this.hashCode();
	}
	
	public void nextOperation(int option, long next_active_time) {
		this.nextOperation   = option;
		this.nextActiveTime  = next_active_time;
	}

	public long nextActiveTime() {
		return nextActiveTime;
	}

	public int nextOptions() {
		return nextOperation;
	}

	public int getOPEventCount() {
		return opEventCount;
	}

	/**
	 * Only meaningful while opEventCount is above 0, since the start time is not reset when an
	 * operation completes.
	 */
	public long getOPEventRunningTime() {
		return System.currentTimeMillis() - opEventStartTime;
	}
	
	/*
	 *      closes the socket channel, selection key
	 */		
	public void close()
	{		
		// handleClose runs first, so the subclass still sees the channel and buffers; exceptions
		// from payback or channel close are swallowed, and the finally block clears the fields
		// regardless.
		handleClose();		
	    try {
	    	ByteBufferPool.getInstance().payback(readBuffer);	   	    		    	  
	    	ByteBufferPool.getInstance().payback(writeBuffer);	   	    		    	  
			this.datagramChannel.close();
		} catch (Exception e) {
		}finally {		
			readBuffer=null;
			writeBuffer=null;
			selector=null;
			datagramChannel=null;
		}
	}
	
	public boolean isWaitingClose() {
		return isWaitingClose;
	}
	
	public void setWaitingClose(boolean b) {
		isWaitingClose=b;
	}
	
	/*
	 *  하위레벨. 
	 */	
	SocketAddress handleReadEvent()
	{	
		// Returns the sender address when a datagram was received and handled; returns null on
		// close, failure or no datagram.
		SocketAddress sa = null;
		
		if(this.isWaitingClose) {
			close();
			return null;
		}
		
		try
		{
			if(opEventCount == 0) {
				opEventStartTime = System.currentTimeMillis();
			}
			opEventCount++;
			// In non-blocking mode receive returns null when nothing is queued; a datagram longer
			// than the buffer's remaining space is cut off.
			sa = datagramChannel.receive(readBuffer);
			
		}catch(Exception ex) {			
			handleException(ex);
			return null;
		}
		// no datagram available. OP_READ was dropped before this event, so it is set again.
		if(sa == null) {
			setOPRead();
			return null;
		}
		
		this.setCurrentTime();

		try
		{
			handleRead(sa);
			// Nothing re-arms OP_READ on success: processSelectionKey removed it, so handleRead
			// must call setOPRead to keep receiving.
			opEventCount = 0;
			
			// handleRead may have closed the handler, which nulls readBuffer.
			if(readBuffer != null)
			{
				readBuffer.clear();
			}
			return sa;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			handleException(e);
			return null;
		}
	}
	
	int handleWriteEvent()
	{
		int write_bytes = 0;
		
		if(this.isWaitingClose) {
			this.close();
			return 0;
		}		
		if(opEventCount ==0) 
		{opEventStartTime =System.currentTimeMillis();}
		
		opEventCount++;
		
		try 
		{    			
			// DatagramChannel.write only works on a connected channel and sends a datagram whole
			// or not at all, so a partial result leaves the full buffer remaining.
			write_bytes = datagramChannel.write(writeBuffer);
			if(writeBuffer.hasRemaining()){
				selector.interestOps(datagramChannel, SelectionKey.OP_WRITE);
				return write_bytes; // wait for write-ready event on next loop.
			}

			setCurrentTime();
		} catch (Exception e) {
			handleException(e);
			return write_bytes;
		}
		  
		try
		{
			//  버퍼 잔여가 없음. 
			handleWrite();			
			// Cleared after handleWrite, so handleWrite still sees position equal to limit.
			writeBuffer.clear();
			opEventCount = 0;
		}
		catch(Exception e)
		{ 
			handleException(e); 
		}
		
		return write_bytes;
	}
	
	/**
	 * The caller fills writeBuffer first; clear resets position without erasing data, so putting
	 * 12 bytes and calling setOPWrite(12) sends those 12 bytes. Returns interestOps's code: 0 set,
	 * -1 failed.
	 */
	public int setOPWrite(int len_to_send){
		writeBuffer.clear();
		writeBuffer.limit(len_to_send);
		return selector.interestOps(this.datagramChannel, SelectionKey.OP_WRITE);
	}
	
	public int setOPRead()
	{
		return selector.interestOps(this.datagramChannel,SelectionKey.OP_READ);
	}
	
	public int setOPReset()
	{ 
		return selector.interestOps(this.datagramChannel,0);
	}
	
	public abstract void handleConnect();
	
	public abstract void handleAccept();

	public abstract int handleWrite();
	
	/**
	 * readBuffer holds the datagram from 0 to its position, not flipped; the return value is
	 * ignored by handleReadEvent.
	 */
	public abstract int handleRead(SocketAddress sa);
	
    public abstract void handleClose();  
	
	/**
	 * Otherwise does nothing, so an idle handler gets handleTimeout on every sweep until its
	 * active time is renewed.
	 */
	public void handleTimeout()
	{
		if(this.isWaitingClose) {
			close();
			return;
		}
		return;	
	}
	/**
	 * The default closes the handler; an override decides whether the channel survives a failure.
	 */
	public void handleException(Exception e) 
	{	
		close();
	}	
}
