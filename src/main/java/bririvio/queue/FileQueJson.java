/*
 * Stores JSON objects in the inherited fixed-size record file queue. push(Map) serializes a map
 * with Jackson into a record-sized buffer and passes it to push(byte[]), and pop() parses the head
 * record back into a map. Both lock readBuffer, so map pushes and pops on one instance run one at
 * a time. launch2FileSystem must succeed first.
 */
package bririvio.queue;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import bririvio.util.Debug;
import bririvio.util.NetByte;

public class FileQueJson extends FileQue {
	ObjectMapper json =null;
	byte[] 
		readBuffer=null
		,writeBuffer =null;
	public FileQueJson(String basedir, String queue_name, int record_size) {
		super(basedir, queue_name,   record_size);
		try {
			json = new ObjectMapper();
			
//reading staging
			readBuffer = new byte[ record_size];
//writing staging			
			writeBuffer = new byte[ record_size];
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * push
	 * pop
	 * memory stage and checking
	 * */
	@SuppressWarnings("rawtypes")
	public int push(Map map  ) {
		synchronized(readBuffer) {
		try {
			byte[] buff = json.writeValueAsBytes(map);
			// A record holds at most getRecordSize() JSON bytes: with record_size 1024, a
			// 1100-byte encoding returns -1 and nothing is queued.
			if( getRecordSize() <buff.length ) {
				setErrMsg("can't encode json. too big.");
				return -1;
			}
			NetByte.clear(writeBuffer);
			System.arraycopy(buff, 0, writeBuffer, 0, buff.length);
		
			return push(writeBuffer);
		} catch (Exception e) {
			setErrMsg("can't encode json. err={}", e.getMessage());
			return -1;
		}
		}
	}
	
	@SuppressWarnings("rawtypes")
	public Map pop() {
		synchronized(readBuffer) {
		int n_res = pop( readBuffer);
		if(n_res <0) {
			return null;
		} else if(n_res ==0) {
			return new HashMap<Object,Object>();
		}
		Map<String, Object> map=null;
		try {
			map= json.readValue( readBuffer, new TypeReference<Map<String,Object>>() {});
			return map;
		} catch (Exception e) {
			setErrMsg("can't decode json. err={} msg={}", e.getMessage(), new String(readBuffer));	
			return null;			
			}		
		}
	}
	
	
	public static void main(String[] args) {
		try {
			FileQueJson fq_json = new FileQueJson("D:\\temp", "fileque-json",1024 );
			if(fq_json.launch2FileSystem() ==false) {
				Debug.log("can't launch.. err=%s", fq_json.getErrMsg());
				return;
			}
			Debug.log("start...");
			HashMap map = new HashMap();
			for (  int i=0; i<20; i++) {
				map.put( "field"+i, "\ufffd\ube33\u6e72\ufffd\ufffd\uc520\uf9ce\ufffd.. fdafdsafdsafdsa dakfdlas; jkfd"+i);
			}
			int max=10000;
			for(int k=0; k<max; k++) {
				fq_json.push(map);
			}
			Debug.log("push is completed");
			// Pops all but the last record, so the final pop logs one decoded map.
			for(int k=0; k<max-1; k++) {
				fq_json.pop();
			}
			Debug.log("%s",fq_json.pop());
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
