/*
 * Runs one Selector for datagram handlers. doAbnormal opens the Selector, reopening after a 5 s
 * pause, and sets NORMAL; doNormal runs one pass of a timeout and delay sweep, draining of queued
 * registrations, a bounded select and dispatch of each selected key to its attached
 * UDPSelectorHandler, and sets ABNORMAL on failure. Other threads queue registrations through
 * registerByOtherThread and wake the selector, so channel.register runs in doNormal. Interest
 * changes go through interestOps, which finds the key from the channel.
 */
package bririvio.nio.udp;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

import bririvio.queue.Que;
import bririvio.template.Statex;
import bririvio.util.Debug;
import bririvio.util.Util;

public class UDPSelectorThread extends Statex implements Runnable{	
	/**
	 * Longest time in ms a select blocks, so an idle loop sweeps timeouts about every 500 ms.
	 */
	int selectPeriod = 500;
	Selector selector;			
	/**
	 * Consecutive failures to open a Selector; the stack trace is printed only from the seventh.
	 */
	int errorCount = 0;
	Que<RegItem> queRegItems = new Que<RegItem>();
	
	public UDPSelectorThread(String id) {
		setName(id);
		// doNormal sets ABNORMAL again after a select failure, and doAbnormal sets NORMAL once a new
		// Selector is open.
		setStatus(ABNORMAL);
	}
		
	public UDPSelectorThread() {       
		setStatus(ABNORMAL);
	}
	
	public String toString(){		
		return String.format("name=(%s) period=(%s) socket count=(%s)", getName(), getSelectPeriod(), socketCount());
	}
		
	/**
	 * Returns -1 when the selector is null or closed.
	 */
	public int socketCount() {
		try {
			return selector.keys().size();
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * The selector must already be open: if it is null, the item is queued but wakeup throws
	 * NullPointerException.
	 */
	public void registerByOtherThread(SelectableChannel sc, int interest_opts, UDPSelectorHandler sh) {
		queRegItems.push(new RegItem(sc, interest_opts, sh));
		selector.wakeup();
	}
		
	public void doAbnormal()
	{  
		if(selector != null) {
			// The pause applies only to reopening, not to the first open.
			Util.sleep(5000);
		}
		try
		{
			if(selector != null)
			{ selector.close();  }
			
            // Closing the old selector cancels all its keys, so channels registered there must be
            // registered again.
            selector = Selector.open(); 
			
            errorCount = 0;
            
            this.setStatus(NORMAL);
		}
		catch(Exception e)
		{     
			errorCount++;
			if(errorCount > 6) {
				e.printStackTrace();
			}
			
			setErrMsg(e.getMessage());
		}
		
		return;
	}

	public void doRequestStop(){    
		try
		{ selector.close();   } catch (Exception e) {
			setErrMsg(e.getMessage());
		}
	}

	/**
	 * For each key, the handler's timeout is checked before its delayed operation, and a timed-out
	 * handler skips the delay step that pass. Example: after nextOperation(OP_READ, now+2000),
	 * each sweep for 2 s sets interest 0, then the first later sweep sets OP_READ and clears the
	 * delay; timing precision is bounded by selectPeriod.
	 */
	void invokeExtendedWorks(){
		
		UDPSelectorHandler sh;
		Iterator<SelectionKey> keys = selector.keys().iterator();
		
		while( keys.hasNext() ){
			SelectionKey sk = keys.next();			
			sh = (UDPSelectorHandler) sk.attachment();		
			
			if(sh == null)
			{
				continue;
			}
			
			if(sh.getLastActiveTime()<=0){
				continue;
			}
			
			if(System.currentTimeMillis() - sh.getLastActiveTime() > sh.getTimeOut()){
				sh.handleTimeout();
				continue;
			}
						
			if(sh.nextOptions() > 0) {				
				if( sh.nextActiveTime() <= System.currentTimeMillis()) {
					this.interestOps(sh.DatagramChannel(), sh.nextOptions());
					sh.nextOperation(0, 0);
				} else {
					this.interestOps(sh.DatagramChannel(), 0);		
				}
			}
		}
	}
	
	public void setSelectPeriod(int t) {
		selectPeriod = t;
	}
	public int getSelectPeriod() {
		return selectPeriod;
	}
	
	public void doNormal()
	{  
		int n_res;
		try
		{
			// Sweep, then registrations, then select: queued channels are registered before the
			// select that should report them.
			invokeExtendedWorks();   
			
			while(true) {
				RegItem register_item = queRegItems.pop();
				if(register_item == null) {
					break;
				}
				
				register(register_item.getChannel(), register_item.getInterest(), register_item.getHandler());
			}
			
			n_res = selector.select(selectPeriod);

			if(n_res<0)
			{	
				return;
			}
		}
	  	catch(Exception e) {
	  		e.printStackTrace();
	  		setErrMsg(e.getMessage());
	  		setStatus(ABNORMAL);
	  		return;
	  	}

		Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
			
		while (iter.hasNext()) {
			SelectionKey sk = iter.next();
			processSelectionKey(sk);
			// The selector never removes keys from its selected set, so without this the key would
			// be dispatched again next pass.
			iter.remove();    	
		}
	}

	/**
	 * Returns a name per set bit with a leading space; 5 (OP_READ 1 plus OP_WRITE 4) gives "
	 * OP_READ OP_WRITE", and 0 gives an empty string.
	 */
	public String getOptions(int n)
	{
		String s_res = "";
		
		if((n & SelectionKey.OP_ACCEPT) == SelectionKey.OP_ACCEPT ){	s_res+=" OP_ACCEPT";	}
		if((n & SelectionKey.OP_READ) == SelectionKey.OP_READ ){	    s_res+=" OP_READ";	}
		if((n & SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE ){		s_res+=" OP_WRITE";	}
		if((n & SelectionKey.OP_CONNECT) == SelectionKey.OP_CONNECT ){  s_res+=" OP_CONNECT";	}
				
		return s_res;
	}
	
	public void processSelectionKey(SelectionKey sk){
		int readyOps=0;
		
		UDPSelectorHandler sh = (UDPSelectorHandler) sk.attachment();		
		if(sh == null)
		{
			Util.log("socket has no handler!");
			setErrMsg("socket has no handler!");
			return;
		}
		
		readyOps = sk.readyOps();
		
		// drop the ready operations from the interest set until the handler re-arms them.
		sk.interestOps(sk.interestOps() & ~readyOps);  
		
		// Events are handled in connect, read, write order. A key ready for both read and write
		// lost both interests above, so its write is handled after the read.
		if(sk.isConnectable())
		{
			sh.handleConnect();
		}
		else if(sk.isReadable())
		{
			sh.handleReadEvent();			
			// handleReadEvent may close the channel, cancelling the key, and isWritable throws on
			// a cancelled key.
			if(sk.isValid() && sk.isWritable()) sh.handleWriteEvent();
		}
		else if(sk.isWritable())
		{
			sh.handleWriteEvent();
		}
		else
		{
			Debug.log("unknown option=%s", readyOps);
		}
	}

	public void wakeup() {
		if(this.selector!=null) {
			this.selector.wakeup();
		}
	}

	/**
	 * Fills in the handler's selector and channel, then registers non-blocking, since register
	 * rejects a blocking channel. Returns 0 on success and -1 on failure.
	 */
	public int register(SelectableChannel channel, int options, UDPSelectorHandler sh){
		try {
			sh.selector(this);
			sh.datagramChannel(channel);
			channel.configureBlocking(false); 		
			channel.register(this.selector, options, sh);
			this.selector.wakeup();
			return 0;
		} catch(Exception e) {
			e.printStackTrace();
			setErrMsg(e.getMessage());
		}
		return -1;
	}
	
	/**
	 * Returns 1 and changes nothing for negative ops, -1 when the channel has no key here or
	 * setting fails, 0 on success.
	 */
	public int interestOps(SelectableChannel sc, int ops){        
		if(ops<0) {
			return 1;
		}
		
		SelectionKey sk = sc.keyFor(selector);
	    if(sk == null){
	    	setErrMsg("%s channel=[%s] is not registered to selector", getName(), sc);
	    	return -1;
	    }
	      
	    try 
	    {  
	    	// Throws on a cancelled key or ops the channel does not support; the handler's
	    	// handleException then runs, which closes it by default.
	    	sk.interestOps(ops);
	    	return 0;
	    } 
	    catch (Exception ex) 
	    {
	    	try {
		    	UDPSelectorHandler sh = (UDPSelectorHandler)sk.attachment();
		    	if(sh != null)
		    	{ sh.handleException(ex);  }
	      } catch (Exception e) { 
	    	  e.printStackTrace();
	      }
	    }
	    
	    return -1;
	}
}
