package bririvio.nio2;

import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import bririvio.collections.ByteBufferPool;

// Registered Selector Object  - associates selector operations ( selection-key attach )
//
//    1. channel.register(selector, SelectionKey.OP_ACCEPT, new AcceptHandler());
//    2. socketChannel.register(selector,  SelectionKey.OP_READ, new ReadHandler());
// 
//
public abstract class SelectorHandler
{	 
	/**
	 * Return codes for handleRead. handleReadEvent only tests for zero, so 1, 2 and -1 all end the
	 * read.
	 */
	public static final int S_READ_DONE_N_EXTRA_DATA    = 2; 
	public static final int S_READ_DONE    = 1; 
	public static final int S_NEED_MORE_DATA   = 0; 
	public static final int S_ERROR  = -1; 
	
	ServerSocketChannel serverSocketChannel=null;
	SocketChannel socketChannel=null;            // server-socket or socket channel  ( association purpose )
	SelectorThread selectorThread=null;          // SelectionThread
	SelectionKey selectionKey=null;
		
	int timeout     = 5000;	                    // timeout in milliseconds.
		
	/**
	 * Set at construction, so a handler counts as active from the moment it is created.
	 */
	long lastActiveTime = System.currentTimeMillis();             
	long nextActiveTime = 0;              
	int nextActiveOperation  = 0; 
		
	public ByteBuffer writeBuffer = null;        // write buffer.
	public ByteBuffer readBuffer  = null;        // read buffer.
	
	boolean isWaitingClose = false;
	
	int OPEventCount = 0;
	
	long OPEventStartTime = 0;
	
	public String IP = null;

	/*
	 * Constructor.  
	 *    allocates read and write buffers of the default size.
	 */
	public SelectorHandler(){
  	    allocateReadBuffer(1024);
 	    allocateWriteBuffer(1024);
	}
	
	/*
	 * Constructor.  
	 *    allocates read and write buffers of the given sizes.
	 */
	public SelectorHandler(int readbuffer_size, int writebuffer_size){
  	    allocateReadBuffer(readbuffer_size);
 	    allocateWriteBuffer(writebuffer_size);
	}
    
    public void selectorThread(SelectorThread st) {
		selectorThread=st;
	}
	
	public SelectorThread selectorThread() {
		return selectorThread;
	}

	public void selectionKey(SelectionKey skey) {
		selectionKey=skey;
	}
	
	public SelectionKey selectionKey() {
		return selectionKey;
	}

	/**
	 * Takes sh's buffer sizes and timeout. Each handler keeps its own buffers, so closing one does
	 * not hand the other's buffers back to the pool.
	 */
	public void copy(SelectorHandler sh)
	{
	   allocateReadBuffer(sh.readBuffer.capacity());
	   allocateWriteBuffer(sh.writeBuffer.capacity());
	   this.timeout =  sh.timeout();
	}
	
	public void channel(SelectableChannel channel)
	{
		try {
			if(channel instanceof SocketChannel){
				socketChannel=(SocketChannel)channel;
				// For an unconnected socket the address is null; the exception is printed and IP
				// keeps its previous value.
				IP=socketChannel.socket().getInetAddress().getHostAddress();
			}else if(channel instanceof ServerSocketChannel){
				serverSocketChannel=(ServerSocketChannel)channel;
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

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

	public SelectorThread selector() {
		return selectorThread;
	}
	
	public String socketIP() {
		return IP;
	}

	public SocketChannel socketChannel() {
		return socketChannel;
	}
	
	public ServerSocketChannel serverSocketChannel() {
		return serverSocketChannel;
	}
	
	public void timeout(int n) {
		timeout = n;
	}

	public int timeout() {
		return timeout;
	}
	
	public long lastActiveTime() {
		return lastActiveTime;
	}

	public void markActiveTime() {
		lastActiveTime=System.currentTimeMillis();
	}
    			
	public long OPEventStartTime() {
		return OPEventStartTime;
	}
	
	public void nextActiveOperation(int ops, long next_active_time) {
		nextActiveOperation   = ops;
		nextActiveTime  = next_active_time;
	}

	public long nextActiveTime() {
		return nextActiveTime;
	}

	public int nextActiveOption() {
		return nextActiveOperation;
	}

	public int OPEventCount() {
		return OPEventCount;
	}

	public long getOPEventRunningTime() {
		return System.currentTimeMillis() - OPEventStartTime;
	}
	
	public boolean isClosed() {
		// close nulls selectorThread, so a handler that was never given one also reports closed.
		if(this.selectorThread == null) {
			return true;
		}
		
		return false;
	}
	
	/*
	 *      closes the socket channel, selection key
	 */		
	public void close(){		
	    // The server socket channel, if any, and socketChannel are closed. A null socketChannel
	    // throws, the exception is ignored and the fields are still cleared.
	    ByteBufferPool.getInstance().payback(readBuffer);	   	    		    	  
	    ByteBufferPool.getInstance().payback(writeBuffer);	   	    		    	  
	    try
	    {
			if(this.serverSocketChannel != null) this.serverSocketChannel.close();
			this.socketChannel.close();
		} catch (Exception e) {
		}finally 
		{		
			readBuffer=null;
			writeBuffer=null;
			selectorThread=null;
			socketChannel=null;
		}
	}
	
	public boolean isWaitingClose() {
		return isWaitingClose;
	}
	
	public void setWaitingClose(boolean b) {
		isWaitingClose=b;
	}
	
	// replaces the read buffer with a larger one, keeping the data read so far.
	public int enlargeReadBufferUsingByteBufferPool(int buffer_size_to_enlarge)
	{	
		// Does nothing when the buffer is already big enough. Example: a 1024-byte buffer holding
		// 300 bytes enlarged to 4096 gets those 300 copied, with position left at 300.
		if(this.readBuffer.capacity() >= buffer_size_to_enlarge){
			return 0;
		}
		    	
		ByteBuffer new_buffer = ByteBufferPool.getInstance().getByteBuffer(buffer_size_to_enlarge);
		    	
		new_buffer.clear();
		// flip exposes the bytes read so far, from 0 to the old position, for the copy.
		this.readBuffer.flip();
	    		    	
	    while(this.readBuffer.hasRemaining())
	    { new_buffer.put(this.readBuffer); }
	    		    	
		// The old buffer goes back to the pool only after its contents are copied.
		ByteBufferPool.getInstance().payback(this.readBuffer);
								
	    this.readBuffer = new_buffer; 	    	
	    return 0;
	}
	
	public int shrinkReadBufferUsingByteBufferPool(int buffer_size_to_shrink)
	{
		// Unlike enlarge, nothing is copied here, so unread data is lost.
		if(this.readBuffer.capacity() <= buffer_size_to_shrink)
		{ return 0; }
		
		ByteBuffer new_buffer =  ByteBufferPool.getInstance().getByteBuffer(buffer_size_to_shrink);		
		
		ByteBufferPool.getInstance().payback(this.readBuffer);
		
		this.readBuffer = new_buffer; 
				
		return 0;
	}
	
	int handleReadEvent(){
		int n_res    = 0;
		int read_bytes = 0;

		if(isWaitingClose) {
			close();
			return 0;
		}
		
		try{
			if(OPEventCount == 0) {
				OPEventStartTime = System.currentTimeMillis();				
			}

			OPEventCount++;
			
			// read appends at the buffer's position, so a partial message builds up across events
			// until handleRead returns non-zero.
			read_bytes=socketChannel.read(readBuffer);
			
			// -1 means the peer closed the connection; it is treated like an I/O error.
			if(read_bytes < 0) {
				throw new Exception("end-of-stream");
			}
		}catch(Exception ex) {	
			handleException(ex);
			return read_bytes;
		}

		try{
			n_res = handleRead();
			
			// Zero keeps the buffer and OPEventCount, so the next read continues the same message
			// and OPEventStartTime still marks its first event.
			if(n_res!=0)
			{
				OPEventCount=0;			
				// handleRead may have closed the handler, which nulls readBuffer.
				if(readBuffer != null) 	{
					readBuffer.clear();
				}
			}
		}catch(Exception e){					
			handleException(e);
		}
		
		return read_bytes;
	}
	
	int handleWriteEvent() 
	{	
		int write_bytes = 0;
		
		if(isWaitingClose) {
			close();
			return 0;
		}		
		
		try{			
			// handlePreWrite runs only at the start of a message, not when a partial write
			// continues.
			if(OPEventCount == 0)
			{
				handlePreWrite(); 
			}			
		}catch(Exception e){
			handleException(e);
			return -1;
		}
		
		try{
			if(OPEventCount ==0) {
				OPEventStartTime =System.currentTimeMillis();
			}
			
			OPEventCount++;
			
			write_bytes = socketChannel.write(writeBuffer);
			
			if(write_bytes < 0) {
				throw new Exception("write error="+write_bytes);
			}

			if(writeBuffer.hasRemaining()){
				// Re-arms write, which processSelectionKey cleared. selectionKey must have been
				// set beforehand.
				selectionKey.interestOps(SelectionKey.OP_WRITE);
				return write_bytes; //  wait for write-ready event on next loop.
			}
			
			// Reset so the next write event calls handlePreWrite again.
			OPEventCount=0;
		} catch (Exception e) {
			handleException(e);
			return write_bytes;
		}

		try{
			// Runs only after the whole buffer has been written.
			handlePostWrite();
		}catch(Exception e){
			handleException(e); 
			return -1;
		}

		return write_bytes;
	}
	
	public int interestAccept() {
		try {
			selectionKey.interestOps(SelectionKey.OP_ACCEPT);
			// Returns -1 whether or not the call succeeds; failures are only printed.
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return -1;
	}
	
	public int interestWrite() {
		try {
			selectionKey.interestOps(SelectionKey.OP_WRITE);
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return -1;
	}
	
	public int interestWriteNPrepareWriteBuffer(int len_to_send){
		try {
			writeBuffer.clear();
			// Sends bytes 0 to len_to_send-1 of writeBuffer. A limit above capacity throws, and
			// the exception is only printed.
			writeBuffer.limit(len_to_send);
			selectionKey.interestOps(SelectionKey.OP_WRITE);
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return -1;	
	}
	
	public int interestRead() {
		try {
			selectionKey.interestOps(SelectionKey.OP_READ);
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return -1;
	}
	
	public int interestNone() {	
		try {
			selectionKey.interestOps(0);
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return -1;		
	}
		
	public abstract void handleConnect();
	
	public abstract void handleAccept(); 
	
	public abstract int handlePreWrite();
	
	public abstract int handlePostWrite();			
	
	/*
	  return 
	   != 0 : read is complete; the event count is reset and the read buffer cleared.
	   = 0  : more data is needed.
	*/      
	public abstract int handleRead();
	
	public abstract void handleTimeout();
	
	public abstract void handleException(Exception e);
}
