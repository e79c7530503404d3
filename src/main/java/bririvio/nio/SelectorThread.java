/*
 * Runs one NIO selector loop for channels whose SelectorHandler is attached to their key. The
 * status starts ABNORMAL, in which doAbnormal opens or rebuilds the selector and then sets NORMAL;
 * doNormal sets ABNORMAL again when its sweep, tasks or select throw. Each doNormal pass first
 * sweeps every key for timeouts and deferred interest changes, then runs registrations queued by
 * other threads, then selects and hands each selected key to processSelectionKey.
 * processSelectionKey clears the ready bits from the interest set and calls the handler's accept,
 * connect, read or write path, so a handler must set its interest again to get further events.
 */
package bririvio.nio;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;

import bririvio.template.Statex;
import bririvio.util.Util;

public class SelectorThread extends Statex implements Runnable {
    
    /**
     * Select timeout in milliseconds; because the timeout sweep runs once per doNormal pass, an
     * idle loop sweeps about this often.
     */
    int mSelectPeriod = 500;
    Selector mSelector;
    /**
     * Filled by other threads and drained by the selector thread, always under this list's own
     * monitor.
     */
    ArrayList<InvokeProcedure> mInvokeTasks = new ArrayList<InvokeProcedure>();
    /**
     * Counts consecutive failed rebuilds; a stack trace is printed only from the seventh failure
     * on, and a success resets it.
     */
    int mErrorCount = 0;
    
    public SelectorThread(String id){
        setName(id);
        // No selector exists until doAbnormal opens one and sets NORMAL.
        setStatus(ABNORMAL);
    }
    public SelectorThread(){
        setStatus(ABNORMAL);
    }
    public String toString(){
        return new StringBuilder("id=(").append(getName()).append(") period=(")
                    .append(mSelectPeriod).append(") socket count=(").append(socketCount()).append(")").toString();
    }
    /**
     * 현재 활성화된 socket count
     * @return
     */
    public int socketCount(){
        try {
            // keys() still holds cancelled keys until the next select, so the count can include
            // closed sockets.
            return (mSelector.keys().size());            
        } catch (Exception e) {
            // selector가 없거나 닫힌 경우 -1을 반환한다.
            return -1;
        }
    }    
    /**
     * run proc
     */
    public void run()
    {        
        startStatex();
    }
    
    /**
     * Registration is queued instead of done here because registering with a selector that is
     * blocked in select can block the calling thread; the task runs on the selector thread before
     * its next select.
     */
    public void registerByOtherThread(final SocketChannel sc,final int interest_opts,final SelectorHandler sh){
        synchronized (mInvokeTasks) {
            mInvokeTasks.add(new InvokeProcedure() {
                public int work() {
                    SelectorThread.this.register(sc, interest_opts, sh);
                    return 0;
                }
            });
        }
        // wakeup() skips a selector that is not open yet; the task then runs once it is.
        wakeup();     
    }
    
    public void registerByOtherThread(final ServerSocketChannel ssc,final int interest_opts,final SelectorHandler sh){
        synchronized (mInvokeTasks) {
            mInvokeTasks.add(new InvokeProcedure() {
                public int work() {
                    SelectorThread.this.register(ssc, interest_opts, sh);
                    return 0;
                }
            });
        }
        // wakeup() skips a selector that is not open yet; the task then runs once it is.
        wakeup();        
    }
    
    /**
     * Tasks run while the lock is held, so a registerByOtherThread call made meanwhile waits until
     * the whole batch has run and been cleared.
     */
    public void invokeTasks(){
        InvokeProcedure proc = null;
        synchronized (mInvokeTasks) {
            for(int i=0;i<mInvokeTasks.size();i++){
                proc = mInvokeTasks.get(i);
                proc.work();
            }                    
            mInvokeTasks.clear();
        }
    }
    
    /**
     * The 5-second pause applies only when a selector already existed, so the first open is
     * immediate while repeated failures are paced.
     */
    public void doAbnormal(){
        if (mSelector != null){
            Util.sleep(5000);
        }
        try {
            // Closing a selector cancels every key on it, so the channels registered before are
            // registered again with the new selector, with their interest and handler.
            ArrayList<SelectionKey> old_keys = new ArrayList<SelectionKey>();
            ArrayList<Integer> old_ops = new ArrayList<Integer>();
            if (mSelector != null){
                if (mSelector.isOpen()){
                    for (SelectionKey k : mSelector.keys()){
                        if (!k.isValid()) continue;
                        old_keys.add(k);
                        old_ops.add(k.interestOps());
                    }
                }
                mSelector.close();
            }
            // If Selector.open throws, mSelector stays null, so the next doAbnormal retries
            // without the pause.
            mSelector=null;
            mSelector = Selector.open();
            for (int i=0; i<old_keys.size(); i++){
                try {
                    // A channel that fails to move is recorded in the error message, and the
                    // remaining channels are still moved.
                    old_keys.get(i).channel().register(mSelector, old_ops.get(i), old_keys.get(i).attachment());
                } catch (Exception e) {
                    setErrMsg(e.getMessage());
                }
            }
            mErrorCount =0;
            setStatus(NORMAL);
        } catch (Exception e) {
            mErrorCount++;
            if (mErrorCount > 6)
                e.printStackTrace();
            setErrMsg(e.getMessage());
        }
    }
    /**
     * Closing the selector also makes a blocked select return.
     */
    public void doRequestStop(){
        try {
            mSelector.close();            
        } catch (Exception e) {
            setErrMsg(e.getMessage());
        }
    }
    
    /**
     * timeout server socket 관리
     * timeout client socket 관리
     * sendTime이 맞는 event socket 관리
     */
    public void invokeExtendedWorks(){
        SelectionKey sk = null;
        SelectorHandler sh = null;
        Iterator<SelectionKey> keys = mSelector.keys().iterator();
        while(keys.hasNext()){
            sk = keys.next();
            sh = (SelectorHandler)sk.attachment();
            
            if (sh == null) continue;
            // A handler whose last active time was never set, as after register alone, never times
            // out here.
            if (sh.getLastActiveTime()<=0) continue;            
            // Example: timeout 20000, last activity at 1000, now 22000 gives 21000 > 20000, so
            // handleTimeout runs; the deferred operation below is skipped for that key on this
            // pass.
            if (System.currentTimeMillis()-sh.getLastActiveTime()>sh.getTimeOut()){
                try {
                    sh.handleTimeout();
                } catch (Exception e) {
                    sh.handleException(e);
                }
                continue;
            }            
            // Deferred interest from nextOperation: until its time comes the interest is set to 0
            // each pass, so the channel stays quiet; e.g. OP_WRITE due in one second is parked for
            // about a second, then set and cleared with nextOperation(0, 0).
            if (sh.nextOptions()>0){
                if (sh.nextActiveTime()<=System.currentTimeMillis()){
                    interestOps(sh.socketChannel(),sh.nextOptions());
                    sh.nextOperation(0, 0);
                }
                else
                    interestOps(sh.socketChannel(),0);
            }
        }        
    }
    
    public void setSelectPeriod(int period){
        mSelectPeriod=period;
    }
    public int getSelectPeriod(){
        return mSelectPeriod;
    }
    int mPreviousSelectedCount=0;
    
    /**
     * The sweep and the queued tasks run before select, so a registration queued during a wakeup
     * is in place for the very select it woke.
     */
    public void doNormal(){
        try {
            invokeExtendedWorks();
            invokeTasks();
            mPreviousSelectedCount = mSelector.select(mSelectPeriod);
            
        } catch (Exception e) {
            e.printStackTrace();
            setErrMsg(e.getMessage());
            setStatus(ABNORMAL);
            return;
        }
        // Zero when the period ran out or wakeup was called with nothing ready.
        if (mPreviousSelectedCount < 1) {
            return;
        }
        SelectionKey sk = null;
        Iterator<SelectionKey> iter = mSelector.selectedKeys().iterator();
        while(iter.hasNext()) {
            sk = iter.next();
            processSelectionKey(sk);
            // The selector never empties selectedKeys itself; without remove, the key would be
            // processed again after the next select.
            iter.remove();
        }
    }
    /**
     * Builds a space-prefixed name list, e.g. OP_READ|OP_WRITE gives " OP_READ OP_WRITE"; 0 gives
     * an empty string.
     */
    public String getOptions(int options){
        String s_res = "";
        if ((options&SelectionKey.OP_ACCEPT)==SelectionKey.OP_ACCEPT){
            s_res += " OP_ACCEPT";
        }
        if ((options&SelectionKey.OP_READ)==SelectionKey.OP_READ){
            s_res += " OP_READ";
        }
        if ((options&SelectionKey.OP_WRITE)==SelectionKey.OP_WRITE){            
            s_res += " OP_WRITE";
        }
        if ((options&SelectionKey.OP_CONNECT)==SelectionKey.OP_CONNECT){
            s_res += " OP_CONNECT";
        }
        return s_res;
    }
    public void processSelectionKey(SelectionKey sk){     
        int readyOps=0;
        SocketChannel sc = null;
        SelectableChannel channel = sk.channel();
        SelectorHandler sh = (SelectorHandler)sk.attachment();
        if (sh == null){
            Util.log("socket has no handler!");
            setErrMsg("socket has no handler!");
            return;
        }        
        
        // Dropping the ready bits from the interest stops the same event firing again while it is
        // handled; the handler sets OP_READ or OP_WRITE again through setOPRead or setOPWrite.
        readyOps = sk.readyOps();
        // 처리할 ready event는 interest에서 제거한다.
        sk.interestOps(sk.interestOps() & ~readyOps);
        
        // A server channel goes to handleAccept whatever its ready bits are.
        if (channel instanceof ServerSocketChannel){
            sh.setCurrentTime();
            sh.handleAccept();
        }
        else if (sk.isConnectable()) {
            try { 
                sc = (SocketChannel)channel; 
                // finishConnect is repeated until the connection is no longer pending or it
                // throws; a failure goes to handleException and skips handleConnect.
                while (sc.isConnectionPending()) { 
                    sc.finishConnect(); 
                }
            } catch (Exception e) { 
                sh.handleException(e); 
                return; 
            }
            sh.setCurrentTime();
            sh.handleConnect();
        }
        else if (sk.isReadable()){
            // Activity time is refreshed only when bytes arrived; end of stream or a failure goes
            // through handleException instead.
            if (sh.handleReadEvent()>0){
                sh.setCurrentTime();
            }
            // A key also ready for write lost OP_WRITE above, so its write is handled here too.
            if (sk.isValid() && sk.isWritable() && sh.handleWriteEvent()>0){
                sh.setCurrentTime();
            }
        }
        else if (sk.isWritable()){
            if (sh.handleWriteEvent()>0){
                sh.setCurrentTime();
            }
        }
    
    }

    /**
     * Skipped while no selector is open.
     */
    public void wakeup(){
        if (mSelector !=null)
            mSelector.wakeup();
    }
    /**
     * Attaches the handler, which also records the peer IP, but sets no last active time, so the
     * timeout sweep skips the channel unless the handler's init set one.
     */
    public int register(SocketChannel channel,int options,SelectorHandler sh){
        try {
            sh.selector(this);
            sh.socketChannel(channel);
            channel.configureBlocking(false);
            channel.register(mSelector, options, sh);
            mSelector.wakeup();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            setErrMsg(e.getMessage());
            return -1;
        }
    }
    
    public int register(ServerSocketChannel channel,int options,SelectorHandler sh){
        try {
            sh.selector(this);
            sh.serverSocketChannel(channel);
            channel.configureBlocking(false);
            channel.register(mSelector, options, sh);
            mSelector.wakeup();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            setErrMsg(e.getMessage());
            return -1;
        }
    }
    
 
    /**
     * Returns 0 on success, 1 for negative ops without change, and -1 when the channel is not
     * registered or the key rejects the change.
     */
    public int interestOps(SelectableChannel sc,int ops){
        if (ops<0) {
            return 1;
        }
        SelectionKey sk = null;
        sk = sc.keyFor(mSelector);
        if (sk== null){
            setErrMsg(getName() + " channel=["+sc+"] is not registered to selector");
            return -1;
        }
        try {
            sk.interestOps(ops);
            return 0;
        } catch (Exception e) {
            try {
                // A key already cancelled by a close makes interestOps throw; the handler then
                // gets the exception, and its base handleException closes it.
                SelectorHandler sh =(SelectorHandler)sc.keyFor(mSelector).attachment();
                if (sh != null){
                    sh.handleException(e);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }            
            return -1;
         }
    }
    
}
