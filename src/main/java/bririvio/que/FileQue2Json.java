/*
 * Stores maps as JSON text in the fixed-size records of a file queue. push encodes a map with
 * Jackson, which writes field names unquoted and reads them back without quotes, copies the bytes
 * into a record-sized buffer and hands it to the inherited push. pop fills another record-sized
 * buffer through the inherited pop and decodes it back into a map. Both methods lock the same
 * object, so one instance never runs a push and a pop at once, and errors come back as -1 or null
 * with setErrMsg set.
 */
package bririvio.que;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import bririvio.util.Debug;
import bririvio.util.NetByte;

public class FileQue2Json extends FileQue2 {

	ObjectMapper json = null;

	byte[] readBuffer = null, writeBuffer = null;

	public FileQue2Json(String basedir, String queue_name, int record_size) {
		super(basedir, queue_name, record_size);

		try {
			this.json = new ObjectMapper();
			this.json.configure(JsonGenerator.Feature.QUOTE_FIELD_NAMES, false);
			this.json.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

			// Both buffers are exactly one record long, matching what the inherited push and pop
			// take.
			readBuffer = new byte[record_size];
			writeBuffer = new byte[record_size];
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public int push(Map map) {
		// push locks readBuffer, not writeBuffer, so it shares one lock with pop.
		synchronized(readBuffer) {
			try {
				byte[] buff = json.writeValueAsBytes(map);
				// An encoded map longer than one record is refused, so a 1030-byte encoding with
				// record_size 1024 returns -1.
				if( this.getRecordSize() < buff.length ) {
					setErrMsg("encoded json is too big.");
					return -1;
				}
				NetByte.clear(writeBuffer);
				System.arraycopy(buff, 0, writeBuffer, 0, buff.length);

				return super.push(writeBuffer);
			} catch (Exception e) {
				setErrMsg("can't encode json. err={}", e.getMessage());
				return -1;
			}
		} // synchronized
	}


	public Map pop() {
		synchronized(readBuffer) {
			int n_res = super.pop(readBuffer);
			if( n_res < 0)	return null;
			// A zero result from the inherited pop becomes an empty map, not null, so callers can
			// tell "nothing read" apart from a failure.
			if( n_res == 0 ) return new HashMap();

			Map<String, Object> map = null;
			try {
				map = json.readValue(readBuffer, new TypeReference<Map<String, Object>>(){});
			} catch (Exception e) {
				e.printStackTrace();
				// The raw record is copied into the message so that a bad encoding can be seen.
				this.setErrMsg("can't decode json. err={} msg={}", e.getMessage(), new String(readBuffer));
				return null;
			}
			return map;
		}
	}  // pop


	public static void main(String[] args) {
		try {
			FileQue2Json fq_json = new FileQue2Json("./sample", "fileque-json", 1024);
			if( !fq_json.launch2FileSystem() ) {
				Debug.log("can't launch.. err=%s", fq_json.getErrMsg());
				return;
			}
			fq_json.writeExtraArea("hahahahaha");
			Debug.log("start... %s", fq_json.readExtraArea());
			Map map = new HashMap();
			for (int i = 0; i < 20; i++) {
				map.put("field" + i, "\u3203.. fdafdsafdsafdsa dakfdlas; jkfd" + i);
			}
			int max = 1;
			for (int i = 0; i < max; i++) {
				fq_json.push(map);
			}
			Debug.log("push is completed");
			for (int i = 0; i < max - 1; i++) {
				fq_json.pop();
			}
			Debug.log("%s", fq_json.pop());
		} catch (Exception e) { e.printStackTrace(); }
		return;
	}

}
