/*
 * Spreads pops over several JSON file queues in a weighted rotation. launch2FileSystem opens one
 * FileQue2Json per weight in a colon-separated ratio string, named queName followed by its index.
 * It also builds popIDXs, where each queue index repeats as often as its weight. It must succeed
 * before any other method is called, since every other method uses fileQues. push writes to one
 * queue chosen directly by priority, while pop walks popIDXs until some queue returns a non-empty
 * map.
 */
package bririvio.que;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import bririvio.template.ErrorMsg;
import bririvio.util.Debug;
import bririvio.util.Next;
import bririvio.util.Util;

public class PriorityFileQue2Json extends ErrorMsg {
	
	FileQue2Json [] fileQues = null;
	int [] popIDXs = null;
	int popPosition = 0;
	Next next = null;
	
	
	String quePath = null;
	String queName = null;
	int recordSize = -1;
	
	/**
	 * Holds one weight per queue, such as "5:4:3:2:1", and the number of entries sets the number
	 * of queues.
	 */
	String ratio = "";

	
	public PriorityFileQue2Json(String que_path, String que_name, int record_size, String pop_ratio) {
		try {
			quePath = new File(que_path).getCanonicalPath();
			queName = que_name;
			setRecordSize(record_size);
			ratio = pop_ratio;
		} catch (Exception e) {	e.printStackTrace();}
	}
	
	public void setRecordSize(int size) { recordSize = size; }
	
	public int launch2FileSystem() {
		if( recordSize < 0 ) {
			setErrMsg("RecordSize is negative. plz set it to use before");
			return -1;
		}
		
		String [] arrs = Util.explode(ratio, ":");
		
		fileQues = new FileQue2Json[arrs.length];
		FileQue2Json fq = null;
		int sum = 0, n = 0;
		for(int i = 0; i < fileQues.length; i++) {
			String que_name = queName + i;
			fq = new FileQue2Json(quePath, que_name, recordSize);
			if( ! fq.launch2FileSystem() ) {
				setErrMsg("can't launch filequeue=[{}] err=[{}]", que_name, fq.getErrMsg());
				return -1;
			}
			// This catches an existing queue file whose stored record size differs from the size
			// asked for.
			if( recordSize != fq.getRecordSize() ) {
				setErrMsg("record size is different between given size and file's");
				return -1;
			}
			fileQues[i] = fq; 
			
			sum += Util.atoi(arrs[i]);
		}
		
		// For "5:4:3:2:1" the weights sum to 15, so popIDXs becomes 0,0,0,0,0,1,1,1,1,2,2,2,3,3,4
		// and queue 0 is tried five times per cycle for queue 4's once.
		popIDXs = new int[sum];
		next = new Next(sum);
		
		// each queue index appears as many times as its ratio weight
		for(int i = 0, k = 0; i < fileQues.length; i++) {
			n = Util.atoi(arrs[i]);
			
			for(int j = 0; j < n; j++) {
				popIDXs[k++] = i;
			}
		}
		popPosition = next.next();
		
		return 0;
	}
	
	
	public int push(int priority, Map map) {
		// An out-of-range priority returns -100 without setting an error message, unlike the
		// queue's own -1.
		if( priority < 0 || priority >= fileQues.length ) {
			return -100;
		}
		int n_res = fileQues[priority].push(map);
		if( n_res < 0 ) {
			setErrMsg("can't push. err={}", fileQues[priority].getErrMsg());
		}
		return n_res;
	}
	
	
	public Map pop() {
		int start_idx = 0;
		
		FileQue2Json fq = null;
		Map map = null;
		
		synchronized(this) {
			start_idx = popPosition;
			// The loop stops when Next comes back to the position the call started from, so one
			// call tries at most one full cycle of slots.
			do {
				fq = fileQues[ popIDXs[popPosition] ];
				// The position moves on before the pop, so the next call begins at the following
				// slot even when this one returns early.
				popPosition = next.next();

				map = fq.pop();
				// A null result from one queue stops the whole pop with null, while an empty map
				// only means that queue had nothing, so the walk goes on.
				if( map == null ) {
					setErrMsg("pop fail. fq=[{}] err=[{}]", fq.getFileName(), fq.getErrMsg());
					return null;
				}
				if( map.size() > 0) {
					return map;
				}
				
			}while(popPosition != start_idx);
		}
		// An empty map means no queue gave a record during a full cycle.
		return new HashMap();
	}

	@Override
	public String toString() {
		String s_res = "";
        s_res = s_res + "Priority Queue Infoamtion. Queue Count=[" + fileQues.length + "]" +Util.getLineSeparator();
        s_res = s_res + String.format("path=%s, name=%s", quePath, queName) + Util.getLineSeparator();

        for(int i = 0; i < fileQues.length; i++)
        {
            s_res = s_res + "Queue["+i+"] data=[" + fileQues[i].count() + "]"
            			  + " size=[" + fileQues[i].count() + "]" + Util.getLineSeparator();
        }
        return s_res;
	}

	public String getStatus() {
		String s_res = "";
		String LF = Util.getLineSeparator();
		for(int i = 0; i < fileQues.length; i++)
        {
            s_res = s_res + "PRIORITY QUEUE" + ":" + i + ":" + fileQues[i].count()
            						 + ":" + fileQues[i].count() + LF;
        }
        return s_res;
	}

	public int count() {
		int sum = 0;
		for(int i = 0; i < fileQues.length; i++) { sum += fileQues[i].count(); }
		return sum;
	}
	
	public int count(int idx) {
		// A bad index gives -1 rather than an exception.
		if( idx < 0 || idx >= fileQues.length ) return -1;
		return fileQues[idx].count();
	}
	

	public int shrink(int n) {
		// Each queue gets the same n, and the return value is 0 whatever the queues return.
		for(int i = 0; i < fileQues.length; i++) { fileQues[i].shrink(n); }
		return 0;
	}

	public static void main(String[] args) {
		try {
			// Sample run: it fills queue 3 with 10000 copies of one map, then pops them back
			// through the weighted rotation.
			PriorityFileQue2Json fq_json = new PriorityFileQue2Json("D:\\temp", "pfq-json", 1024, "5:4:3:2:1");
			if( fq_json.launch2FileSystem() < 0 ) {
				Debug.log("can't launch.. err=%s", fq_json.getErrMsg());
				return;
			}
			Debug.log("start...");
			Map map = new HashMap();
			for (int i = 0; i < 20; i++) {
				map.put("field" + i, "fdafdsafdsafdsa dakfdlas; jkfd" + i);
			}
			int max = 10000;
			for (int i = 0; i < max; i++) {
				fq_json.push(3, map);
			}
			Debug.log("push is completed");
			for (int i = 0; i < max - 1; i++) {
				fq_json.pop();
			}
			Debug.log("%s", fq_json.pop());
		} catch (Exception e) { e.printStackTrace(); }
	}

}
