package bririvio.nio;

import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import bririvio.collections.ByteBufferPool;
import bririvio.util.Util;

/**
 * 
 * 여러 vender가 있을 때 각각의 상황에 필요한 기능을 추가하기 위해서
 * 
 * 기본적인 기능은 작성하고 필요한 부분은 
 * SelectorHandler를 상속해서 각각의 vender 내 기능을 추가한다.
 */
public abstract class SelectorHandler {
    /**
     * Of these results only S_NEED_MORE_DATA is tested in handleReadEvent. Every other value,
     * S_ERROR included, ends the current read and clears the read buffer.
     */
    public static final int S_READ_DONE_N_EXTRA_DATA = 2; 
    public static final int S_READ_DONE = 1; 
    public static final int S_NEED_MORE_DATA = 0; 
    public static final int S_ERROR = -1; 
    
    
    public ServerSocketChannel mServerSocketChannel = null;
    public SocketChannel mSocketChannel = null;
    public SelectorThread mSelector = null;
    /**
     * This is in milliseconds. SelectorThread compares it against the time elapsed since
     * mLastActiveTime.
     */
    int mTimeOut = 20000;
    /**
     * Zero means SelectorThread skips this handler for both timeout checks and scheduled
     * operations until setCurrentTime is called.
     */
    long mLastActiveTime = 0;
    
    /**
     * 다음 작업 event 시간
     */
    long mNextActiveTime = 0;
    /**
     * 다음 작업 event
     */
    int mNextOperation = 0;
    
    public ByteBuffer mWriteBuffer = null;
    public ByteBuffer mReadBuffer = null;

    boolean isWaitingClose = false;
    /**
     * Counts the read or write events since the current message started. mOPEventStartTime is
     * taken when this goes from 0 to 1.
     */
    int mOPEventCount = 0;
    long mOPEventStartTime = 0;
    
    public String mIP = null;
    
    /**
     * Copies references, not contents. Afterwards both handlers share the same channel and
     * buffers, so closing either one returns those buffers to the pool and closes the shared
     * channel.
     */
    public void copy(SelectorHandler sh){
        this.mOPEventCount=sh.mOPEventCount;
        this.mOPEventStartTime=sh.mOPEventStartTime;
        this.isWaitingClose=sh.isWaitingClose;
        this.mReadBuffer=sh.mReadBuffer;
        this.mWriteBuffer=sh.mWriteBuffer;
        this.mNextActiveTime=sh.mNextActiveTime;
        this.mNextOperation=sh.mNextOperation;
        this.mTimeOut=sh.mTimeOut;
        this.mLastActiveTime=sh.mLastActiveTime;
        this.mServerSocketChannel=sh.mServerSocketChannel;
        this.mSocketChannel=sh.mSocketChannel;
        this.mSelector=sh.mSelector;
        this.mIP=sh.mIP;
    }
        
    /**
     * selector와 socket channel을 설정하고 ByteBufferPool에서 read/write 버퍼를 할당한다.
     * 
     * @param selector
     * @param sc
     * @param read_buffer_size
     * @param write_buffer_size
     */
    public void init(SelectorThread selector,SocketChannel sc,int read_buffer_size,int write_buffer_size){
        selector(selector);
        socketChannel(sc);
        allocateReadBuffer(read_buffer_size);
        allocateWriteBuffer(write_buffer_size);            
    }
    
    /**
     * init(selector,sc,read_buffer_size,write_buffer_size)를 호출하고 
     * lastActiveTime을 현재시간으로 설정하고
     * timeOut을 timeout_milliseconds 으로 설정한다.
     * 
     * @param selector
     * @param sc
     * @param read_buffer_size
     * @param write_buffer_size
     * @param timeout_milliseconds
     */
    public void init(SelectorThread selector,SocketChannel sc,int read_buffer_size,int write_buffer_size,int timeout_milliseconds){
        init(selector,sc,read_buffer_size,write_buffer_size);
        // SelectorThread never checks a handler for timeout until it has a non-zero last active
        // time. The four-argument init therefore leaves timeouts off until the first event.
        setCurrentTime();
        setTimeOut(timeout_milliseconds);
    }

    /**
     * Server Socket init
     * 
     * 이 경우에 ByteBuffer는 생성되지 않음
     * 
     * @param selector
     * @param ssc
     * @param timeout_milliseconds
     */
    public void init(SelectorThread selector,ServerSocketChannel ssc,int timeout_milliseconds){
        selector(selector);
        serverSocketChannel(ssc);
        setCurrentTime();
        setTimeOut(timeout_milliseconds);
    }
    
    public void selector(SelectorThread selector){
        this.mSelector=selector;
    }
    
    /**
     * socket channel을 설정하고 상대방 IP를 저장한다.
     * IP를 구할 수 없으면 "unknown"으로 설정한다.
     * 
     * @param sc
     */
    public void socketChannel(SocketChannel sc){
        mSocketChannel=sc;
        // This throws when the channel is null, or when it is not connected and getInetAddress
        // yields null. Both cases leave "unknown".
        try {
            mIP = mSocketChannel.socket().getInetAddress().getHostAddress();            
        } catch (Exception e) {
            mIP="unknown";
        }
    }
    
    public void serverSocketChannel(ServerSocketChannel ssc){
        this.mServerSocketChannel = ssc;
    }
        
    /**
     * 같은 크기의 버퍼가 이미 있으면 그대로 사용하고, 아니면 ByteBufferPool에서 가져온다.
     */
    public void allocateReadBuffer(int size){
        // A buffer is reused only on an exact capacity match. Any other size fetches a fresh
        // buffer from the pool.
        if (mReadBuffer!=null && mReadBuffer.capacity()==size) return;
        mReadBuffer = ByteBufferPool.getInstance().getByteBuffer(size);
    }
    public void allocateWriteBuffer(int size){
        if (mWriteBuffer!=null && mWriteBuffer.capacity()==size) return;
        mWriteBuffer  = ByteBufferPool.getInstance().getByteBuffer(size);
    }
    
    public SelectorThread selector(){
        return mSelector;
    }
    public String socketIP(){
        return mIP;
    }
    public SelectableChannel selectableChannel(){
        return mSocketChannel;
    }
    public SocketChannel socketChannel(){
        return mSocketChannel;
    }
    public ServerSocketChannel serverSocketChannel(){
        return mServerSocketChannel;
    }
    
    public void setTimeOut(int timeOut){
        mTimeOut = timeOut;
    }
    public int getTimeOut(){
        return mTimeOut;
    }
    public long getLastActiveTime(){
        return mLastActiveTime;
    }
    public void setCurrentTime(){
        mLastActiveTime = System.currentTimeMillis();
    }
    
    /**
     * special id
     * @return
     */
    public String id (){
        return hashCode()+"";
    }
        
    /**
     * 현재 진행 중인 read/write event가 시작된 시간
     * 
     * @return
     */
    public long getLastOPEventTime(){
        return mOPEventStartTime;
    }
    public void nextOperation(int option,long next_active_time){
        mNextOperation = option;
        mNextActiveTime = next_active_time;
    }
    public long nextActiveTime(){
        return mNextActiveTime;
    }
    public int nextOptions(){
        return mNextOperation;
    }
     
    public int getOPEventCount(){
        return mOPEventCount;
    }
    public long getOPEventRunningTime(){
        return System.currentTimeMillis()-mOPEventStartTime;
    }
    
    /**
     * return : 종료되고 나서 true
     *          그전에는 false
     * @return
     */
    public boolean isClosed(){
        if (mSelector == null){
            return true;
        }
        return false;
    }
    /**
     * 동일한 객체를 재사용하기 때문에 close가 된다고 해서 기본 객체를 파기하는 것은 옳지 않다.
     * 소켓만 close하고 버퍼는 ByteBufferPool에 반환하여 재활용할 수 있도록 한다.
     */
    public void close(){
        // handleClose runs first so that an override still sees the channel and buffers before
        // they are handed back and cleared.
        handleClose();
        try {            
            ByteBufferPool.getInstance().payback(this.mReadBuffer);
            ByteBufferPool.getInstance().payback(this.mWriteBuffer);
            if (mServerSocketChannel != null) mServerSocketChannel.close();
            mSocketChannel.close();
        } catch (Exception e) {
            // close 중 오류는 무시한다.
        }finally{
            mReadBuffer = null;
            mWriteBuffer = null;
                // 이렇게 하면 모든 event 및 함수에서 close 후 실행되지 않는다.
            mSelector = null;
            mSocketChannel=null;
        }        
    }
    /**
     * handleException은 계속 발생하는 경향이 있기 때문에
     * IO exception이 발생하게 되면  wait_close에 true시키고 기존의 close() 함수 대신 이것을 호출하도록 한다.
     */
    public boolean isWaitingClose(){
        return isWaitingClose;
    }
    public void setWaitingClose(boolean waiting){
        isWaitingClose = waiting;
    }
    
    /**
     * ByteBufferPool용 function
     * 
     * @param buffer_size_to_enlarge
     * @return
     */
    public int enlargeReadBufferUsingByteBufferPool(int buffer_size_to_enlarge){        
        // For example, a 1024-byte buffer at position 900 enlarged to 4096 ends with position 900
        // and limit at the new capacity. The next read then appends after those 900 bytes.
        if (mReadBuffer.capacity()>=buffer_size_to_enlarge) return 0;       
        ByteBuffer new_buffer = ByteBufferPool.getInstance().getByteBuffer(buffer_size_to_enlarge);
        new_buffer.clear();
        // Flip exposes exactly the bytes read so far, from 0 up to the old position, for the copy.
        mReadBuffer.flip();
        while (mReadBuffer.hasRemaining()) {
            new_buffer.put(mReadBuffer);
        }
        ByteBufferPool.getInstance().payback(mReadBuffer);
        mReadBuffer = new_buffer;
        return 0;
    }    
    /**
     * ByteBufferPool용 function
     * 
     * @param buffer_size_to_shrink
     * @return
     */
    public int shrinkReadBufferUsingByteBufferPool(int buffer_size_to_shrink){        
        if (mReadBuffer.capacity()<=buffer_size_to_shrink) return 0;       
        // Unlike the enlarge path, no bytes are carried over. Anything still held in the read
        // buffer is dropped.
        ByteBuffer new_buffer = ByteBufferPool.getInstance().getByteBuffer(buffer_size_to_shrink);
        ByteBufferPool.getInstance().payback(mReadBuffer);
        mReadBuffer = new_buffer;
        return 0;
    }
    
    /**
     * socket에서 mReadBuffer로 읽고 handleRead()를 호출한다.
     * handleRead()가 S_NEED_MORE_DATA 이외의 값을 반환하면 event count를 초기화하고 mReadBuffer를 비운다.
     * 
     * @return 읽은 byte 수
     */
    public int handleReadEvent(){
        int n_res=0;
        int read_bytes=0;
        
        if (isWaitingClose){
            close();
            return 0;
        }
        
        try {                    
            // The start time marks the first event of a message. It is taken only when the counter
            // is zero and is kept across S_NEED_MORE_DATA returns.
            if (mOPEventCount==0){
                mOPEventStartTime = System.currentTimeMillis();
            }         
            mOPEventCount++;
            
            read_bytes = mSocketChannel.read(mReadBuffer);
            // A negative count means the peer closed the stream. It goes through handleException,
            // which by default closes the handler.
            if (read_bytes < 0) throw new SocketReadException("read error. read_bytes=["+read_bytes+"]");
            
        } catch (SocketReadException e){
            handleException(e);
            // The returned count decides whether SelectorThread refreshes the last active time,
            // which it does only for positive values.
            return read_bytes;
        }
        catch (Exception e) {
            handleException(e);
            return read_bytes;
        }
                    
        try {
            n_res = handleRead();
            if (n_res != SelectorHandler.S_NEED_MORE_DATA) {
                mOPEventCount=0;
                // handleRead may have closed the handler, which sets the read buffer to null.
                if (mReadBuffer != null) {
                    mReadBuffer.clear();
                }
            }
            return read_bytes;
            
        } catch (Exception e) {
            handleException(e);
            return read_bytes;
        }
        
    }
    
    /**
     * 보내야할 데이터가 buffer보다 클 경우 partly write를 하기 때문에
     * event 발생후 별도의 write 작업이 필요할 때가 있다.
     * 
     * -- > 이함수의 모든 exception에 대해서 이 함수를 호출함으로 모든 exception을 다 캐치한다.
     */
    public int handleWriteEvent(){
        int write_bytes=0;

        if (isWaitingClose){
            close();
            return 0;
        }        
        try {            
            if (mOPEventCount==0){
                mOPEventStartTime = System.currentTimeMillis();
            }         
            mOPEventCount++;

            write_bytes = this.mSocketChannel.write(mWriteBuffer);
            if (write_bytes < 0) throw new SocketWriteException("write error. write_bytes=["+write_bytes+"]");
            // processSelectionKey removed OP_WRITE from the interest set before calling here, so
            // it must be set again for the rest of the data to go out.
            if (mWriteBuffer.hasRemaining()){
                // 남은 데이터는 다음 write event에서 전송한다.
                mSelector.interestOps(mSocketChannel,SelectionKey.OP_WRITE);
                return write_bytes;
            }
        } catch (SocketWriteException e){
            handleException(e);
            return write_bytes;
        }
        catch (Exception e) {
            handleException(e);
            return write_bytes;
        }
        
        try {        
            // This is reached only when the whole buffer was sent. handleWrite may refill the
            // buffer, and the event count resets only if nothing is left to send.
            handleWrite();
            // handleWrite may have closed the handler, which sets the write buffer to null.
            if (mWriteBuffer != null && mWriteBuffer.position() == mWriteBuffer.limit()){
                mOPEventCount=0;
            }
            return write_bytes;
        } catch (Exception e) {
            handleException(e);
            return write_bytes;
        }
    }    
    
    public int setOPWrite(int len_to_send){
        // The data must already sit from index 0. For example, len_to_send 100 gives position 0
        // and limit 100, so the first 100 bytes are sent. A length above the capacity makes limit
        // throw.
        mWriteBuffer.clear();        
        mWriteBuffer.limit(len_to_send);
        return mSelector.interestOps(mSocketChannel,SelectionKey.OP_WRITE);        
    }
    public int setOPRead(){
        return mSelector.interestOps(mSocketChannel,SelectionKey.OP_READ);
    }
    
    
    public int setOPReset(){
        
        return mSelector.interestOps(mSocketChannel,0);
    }
        
    
    public void handleConnect(){
        Util.llog("this function can't be called as default");
        Util.llog("it must be override");
        Util.llog(Util.getExceptionHintAll(new Exception("override function")));
    }
    
    public void handleAccept(){
        Util.llog("this function can't be called as default");
        Util.llog("it must be override");
        Util.llog(Util.getExceptionHintAll(new Exception("override function")));
    }
    
    public int handleWrite(){        
        Util.llog("this function can't be called as default");
        Util.llog("it must be override");
        Util.llog(Util.getExceptionHintAll(new Exception("override function")));
        // handleWriteEvent ignores this return value.
        return SelectorHandler.S_NEED_MORE_DATA;
    }
    
    public int handleRead()
    {
        try {
            throw new Exception("override function");
        } catch (Exception e) {
            Util.llog("this function can't be called as default");
            Util.llog("it must be override");
            e.printStackTrace();
        }
        // Returning S_READ_DONE makes handleReadEvent reset the event count and clear the buffer.
        return SelectorHandler.S_READ_DONE;
    }
    
    /**
     * close를 기다리는 중이면 close
     */
    public void handleTimeout(){
        // Handlers that are not waiting to close stay open here. SelectorThread calls this again
        // on every pass while the idle time stays above the timeout.
        if (isWaitingClose){
            close();
            return;
        }
    }
            
    /**
     * 기본 구현은 close하고 exception을 기록한다.
     * override할 때도 close()를 호출해야 한다.
     */
    public void handleException(Exception e){
        // The handler is closed before logging, so it is already closed when the message is
        // written.
        close();
        Util.llog("this function can't be called as default");
        Util.llog("it must be override");
        Util.llog("it must have close() function.");
        Util.llog(Util.getExceptionHintAll(e));
    }
    public void handleClose(){
        return;
    }

}
