/*
 * Record keeps one fixed-size byte buffer whose layout comes from a RecordBlueprint, and moves
 * values between that buffer and Java values or string maps. Typed setters and getters look up a
 * field's type code, offset and length by index, or by title through getIndexWithTitle, and read
 * or write only that slot. encode and encode14 fill the whole buffer from a title-to-text map, and
 * decode and decode14 turn it back into such a map. Every write lands in the same mBuffer, and
 * bytes() and encode hand out that array itself. Failures are printed and answered with a fallback
 * value or null, never rethrown, except in decode14, which has no try block.
 */
package bririvio.queue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import bririvio.template.ErrorMsg;
import bririvio.util.NetByte;
import bririvio.util.SpeedGun;
import bririvio.util.Time;
import bririvio.util.Timex;
import bririvio.util.Util;

public class Record extends ErrorMsg { 
	/**
	 * Sized to blueprint.recordSize() when the Record is built; a caller holding the array
	 * returned by bytes() or encode sees every later write.
	 */
	public byte[]			mBuffer				= null;
	RecordBlueprint blueprint;
	public static final boolean MAPPING = true;
	public static final boolean NO_MAPPING = false;
	
	ArrayList<String>		mSchema				= null;
	
	// key:String(column title used in input data), value:String(column title used in schema)
	HashMap<String,String> mMapping 			= new HashMap<String,String>(); 
	
	/**
	 * @param schema
	 */
	public Record(ArrayList<String> schema) {
		// If the schema text fails to parse, the new blueprint keeps recordSize 0, so mBuffer is
		// allocated with length zero.
		blueprint = new RecordBlueprint();
		blueprint.updateWithSchemaText(schema);
		mBuffer = new byte[blueprint.recordSize()];
	}
	
	/**
	 * @param blueprint
	 */
	public Record(RecordBlueprint blueprint) {
		// The blueprint is kept by reference, so several Records can share one layout while each
		// has its own buffer.
		this.blueprint = blueprint;
		mBuffer = new byte[blueprint.recordSize()];
	}
	/**
	 * @return true if memory for record is allocated
	 */
	public boolean isAvailable() {
		if(this.mBuffer!=null) return true;
		else return false;
	}
	
	public RecordBlueprint getRecordBlueprint() {
		return blueprint;
	}
	/**
	 * @param ht HashMap<keyStr,valueStr>  valueStr is in schema
	 */
	public void setMapping(HashMap<String,String> ht) {
		// Stores the caller's map itself; encode(data, true) looks each input key up in it to find
		// the schema title.
		mMapping = ht;
	}
	
	/**
	 * @return record byte array
	 */
	public byte[] bytes() {
		return mBuffer;
	}
	/**
	 * clears the record byte array
	 */
	public void reset() {
		NetByte.clear(mBuffer);
	}

	public void setString(int idx, String value){
		try{
			// Type codes 1, 3 and 8 are the ones stored as strings. Any other code, or an idx with
			// no field (fields.get throws), ends in the catch, which prints a stack trace and
			// writes nothing.
			switch(blueprint.dataType(idx)) {
				case 1:
				case 3:
				case 8:
					NetByte.encodeString(value, mBuffer, blueprint.offset(idx), blueprint.length(idx));
					break;
				default:
					throw new Exception("wrong datatype idx="+idx+", datatype="+blueprint.dataType(idx)+", value="+value);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	public String getString(int idx ) {
		try{
			switch(blueprint.dataType(idx)) {
				case 1:
				case 3:
				case 8:
					return NetByte.decodeString(mBuffer, blueprint.offset(idx), blueprint.length(idx));
				default:
					throw new Exception("wrong datatype idx="+idx+", datatype="+blueprint.dataType(idx));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception, so null here means a non-string field or an unknown
		// index.
		return null;
	}
	/**
	 * Converts between 14-digit yyyyMMddHHmmss text and the long held in code-10 fields;
	 * setTime14, getTime14, encode14 and decode14 all go through it.
	 */
	Time mTime14 = new Time("yyyyMMddHHmmss");
	public void setTime14(int idx, String time14) {
		// The type check happens in setDate, so a field that is not code 10 gets a printed stack
		// trace and is left unchanged.
		setDate(idx, mTime14.toMillis(time14));
	}
	public String getTime14(int idx) {
		return mTime14.toFormat(getDate(idx));	
	}

	public void setInt(int idx, int value) {
		try{
			// Each accessor pair checks a single code before touching the buffer: 4 for int, 5 for
			// long, 10 for date, 7 for double and 6 for float.
			if(blueprint.dataType(idx)!=4) throw new Exception("wrong datatype idx="+idx);
			NetByte.encodeInt(value, mBuffer, blueprint.offset(idx));
		}catch (Exception e) {
			e.printStackTrace();
		}		
	}
	public int getInt(int idx ) {
		try{
			if(blueprint.dataType(idx)!=4) throw new Exception("wrong datatype idx="+idx);
			return NetByte.decodeInt(mBuffer,blueprint.offset(idx));
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Fallback after any failure; it is also a valid int, so a stored -999999999 cannot be
		// told apart from a failed read.
		return -999999999;
	}
	public void setLong(int idx, long value) {
		try{
			if(blueprint.dataType(idx)!=5) throw new Exception("wrong datatype idx="+idx);
			NetByte.encodeLong(value, mBuffer,blueprint.offset(idx));
		}catch (Exception e) {
			e.printStackTrace();
		}		
	}
	public long getLong(int idx ) {
		try{
			if(blueprint.dataType(idx)!=5) throw new Exception("wrong datatype idx="+idx);
			return NetByte.decodeLong(mBuffer, blueprint.offset(idx));
		}catch (Exception e) {
			e.printStackTrace();
		}
		return -999999999L;
	}
	public void setDate(int idx, long value) {
		try{
			if(blueprint.dataType(idx)!=10) throw new Exception("wrong datatype idx="+idx);
			// A date is stored exactly like a long, through encodeLong; only the type code checked
			// differs.
			NetByte.encodeLong(value, mBuffer,blueprint.offset(idx));
		}catch (Exception e) {
			e.printStackTrace();
		}		
	}
	public long getDate(int idx ) {
		try{
			if(blueprint.dataType(idx)!=10) throw new Exception("wrong datatype idx="+idx);
			return NetByte.decodeLong(mBuffer,blueprint.offset(idx));
		}catch (Exception e) {
			e.printStackTrace();
		}
		return -999999999L;
	}

	public void setDouble(int idx, double value) {
		try{
			if(blueprint.dataType(idx)!=7) throw new Exception("wrong datatype idx="+idx);
			NetByte.encodeDouble(value, mBuffer,blueprint.offset(idx));
		}catch (Exception e) {
			e.printStackTrace();
		}		
	}
	public double getDouble(int idx ) {
		try{
			if(blueprint.dataType(idx)!=7) throw new Exception("wrong datatype idx="+idx);
			return NetByte.decodeDouble(mBuffer, blueprint.offset(idx));
		}catch (Exception e) {
			e.printStackTrace();
		}
		return -9.99999999E08;
	}	
	
	public void setFloat(int idx, float value) {
		try{
			if(blueprint.dataType(idx)!=6) throw new Exception("wrong datatype idx="+idx);
			NetByte.encodeFloat(value, mBuffer,blueprint.offset(idx));
		}catch (Exception e) {
			e.printStackTrace();
		}		
	}
	public float getFloat(int idx ) {
		try{
			if(blueprint.dataType(idx)!=6) throw new Exception("wrong datatype idx="+idx);
			return NetByte.decodeFloat(mBuffer, blueprint.offset(idx));
		}catch (Exception e) {
			e.printStackTrace();
		}
		return -1e9f;
	}

	/**
	 * encodes the data into the record buffer without title mapping
	 * @param data
	 * @return record byte array, or null on an unsupported data type
	 */
	public byte[] encode(Map<String,String> data){
		return encode(data, false);
	}
	/**
	 * Works like encode without mapping, except that code-10 fields take 14-digit time text:
	 * "19700101080000" goes through mTime14.toMillis before encodeLong. Titles missing from the
	 * blueprint are skipped.
	 */
	public byte[] encode14(Map<String,String> data){
		String key = null;
		String value = null;
	
		// Clearing first means a field absent from the map does not keep what an earlier call
		// wrote.
		NetByte.clear(mBuffer);
	
		for(Map.Entry<String, String> entry:data.entrySet()) {
			key= entry.getKey();
			value = entry.getValue();
			Integer idx = blueprint.posOfTitle(key);
			// A null index means the key is no title in the layout; in main the keys L1 and L2 are
			// skipped this way.
			if(idx==null || idx<0) {
				continue; 
			}
				
			switch(blueprint.dataType(idx)) {
				case 1:
				case 3:
				case 8:
					NetByte.encodeString(value, mBuffer, blueprint.offset(idx), blueprint.length(idx));
					break;
				case 4:
					NetByte.encodeInt(Util.atoi(value), mBuffer,blueprint.offset(idx));
					break;
				case 5:
					NetByte.encodeLong(Util.atol(value), mBuffer,blueprint.offset(idx));
					break;
				case 10:
					NetByte.encodeLong(mTime14.toMillis(value), mBuffer,blueprint.offset(idx));
					break;
				case 6:
					NetByte.encodeFloat(Util.atof(value), mBuffer,blueprint.offset(idx));
					break;
				case 7:
					NetByte.encodeDouble(Util.atod(value), mBuffer,blueprint.offset(idx));
					break;
				// A code not listed here ends the loop with null and leaves the fields written so
				// far in mBuffer.
				default:
					Util.llog("unsupported data type");
					return null;
			}
		}	
		return mBuffer;
	}
	/**
	 * With enable_mapping, a key found in mMapping is replaced by its schema title, and any other
	 * key is used as it is. With mMapping {"name" to "A1"}, the entry ("name","x") fills A1 and
	 * ("A2","y") fills A2.
	 */
	public byte[] encode(Map<String,String> data, boolean enable_mapping) {
		Integer idx = 0;
		String s_idx = "";
		String key = null;
		String value = null;
	
		NetByte.clear(mBuffer);
	
		for(Map.Entry<String, String> entry:data.entrySet()) {
			key= entry.getKey();
			value = entry.getValue();
			if(enable_mapping) {
				s_idx = mMapping.get(key);
				if(s_idx==null)
					idx = blueprint.posOfTitle(key);
				else
					idx = blueprint.posOfTitle.get(s_idx);
			}
			else{
				idx = blueprint.posOfTitle(key);
			}
			// Entries whose title has no field are skipped and do not stop the loop.
			if(idx==null) {
				continue;
			} else if (idx<0){
				continue; 
			}
			
			switch(blueprint.dataType(idx)) {
				case 1:
				case 3:
				case 8:
					NetByte.encodeString(value, mBuffer, blueprint.offset(idx), blueprint.length(idx));
					break;
				case 4:
					NetByte.encodeInt(Util.atoi(value), mBuffer,blueprint.offset(idx));
					break;
				case 5:
				// Date fields here expect decimal millisecond digits, not the 14-digit text that
				// encode14 takes.
				case 10:
					NetByte.encodeLong(Util.atol(value), mBuffer,blueprint.offset(idx));
					break;
				case 6:
					NetByte.encodeFloat(Util.atof(value), mBuffer,blueprint.offset(idx));
					break;
				case 7:
					NetByte.encodeDouble(Util.atod(value), mBuffer,blueprint.offset(idx));
					break;
				default:
					Util.llog("unsupported data type");
					return null;
			}
		}	
		return mBuffer;
	}

	/**
	 * A new map is built on each call; it holds null if decoding failed.
	 */
	public HashMap<String,String> decode() {
		HashMap<String,String> ht = new HashMap<String,String>();
		decode(mBuffer,ht);
		return ht;
	}

	/**
	 * Fills the caller's map, which decode(byte[], ...) clears first.
	 */
	public HashMap<String,String> decode(HashMap<String,String> ht) {
		return decode(mBuffer,ht);
	}
	/**
	 * Same walk over the fields as decode, but code-10 fields come back as 14-digit text, so the
	 * result can be fed to encode14. There is no try block, so an exception from NetByte reaches
	 * the caller.
	 */
	public HashMap<String,String> decode14() {
		HashMap<String,String> ht = new HashMap<String,String>();

		// mBuffer is public and can be replaced, so its length is checked against the layout
		// before any offset is used.
		if(mBuffer.length!=blueprint.recordSize()){
			Util.llog("buffer size must equal defined record size");
			return null;
		}
		for(int i=0;i<blueprint.fieldCount(); i++)  {
			switch(blueprint.dataType(i)) {
				case 1:
				case 3:
				case 8:
			     	ht.put(blueprint.title(i),  NetByte.decodeString(mBuffer, blueprint.offset(i), blueprint.length(i)) );
					break;
				case 4:
					ht.put(blueprint.title(i),  new String(""+ NetByte.decodeInt(mBuffer, blueprint.offset(i))) );
					break;
				case 5:
					ht.put(blueprint.title(i),  new String(""+NetByte.decodeLong(mBuffer, blueprint.offset(i))) );
					break;
				case 6:
					ht.put(blueprint.title(i),  new String(""+ NetByte.decodeFloat(mBuffer, blueprint.offset(i))) );
					break;
				case 7:
					ht.put(blueprint.title(i),  new String(""+ NetByte.decodeDouble(mBuffer, blueprint.offset(i))) );
					break;
				case 10:
					ht.put(blueprint.title(i), mTime14.toFormat( NetByte.decodeLong(mBuffer, blueprint.offset(i))) );
					break;
				default:
					Util.llog("unsupported data type");
					return null;
			}
		}
		return ht;
	}
	/**
	 * ht is cleared before the size check, so on a null result the caller's map is left empty. Two
	 * fields with the same title leave only the later value in the map.
	 */
	public HashMap<String,String> decode(byte[] buffer, HashMap<String,String> ht) { 
		ht.clear();
		if(buffer.length!=blueprint.recordSize()){
			Util.llog("buffer size must equal defined record size");
			return null;
		}
		try {
			for(int i=0;i<blueprint.fieldCount(); i++)  {
				switch(blueprint.dataType(i)) {
					case 1:
					case 3:
					case 8:
						ht.put(blueprint.title(i),  NetByte.decodeString(buffer, blueprint.offset(i), blueprint.length(i)) );
						break;
					case 4:
						ht.put(blueprint.title(i),  new String(""+ NetByte.decodeInt(buffer, blueprint.offset(i))) );
						break;
					case 5:
					case 10:
						ht.put(blueprint.title(i),  new String(""+ NetByte.decodeLong(buffer, blueprint.offset(i))) );
						break;
					case 6:
						ht.put(blueprint.title(i),  new String(""+ NetByte.decodeFloat(buffer, blueprint.offset(i))) );
						break;
					case 7:
						ht.put(blueprint.title(i),  new String(""+ NetByte.decodeDouble(buffer, blueprint.offset(i))) );
						break;					
					default:
						throw new Exception("unsupported data type. "+blueprint.title(i));
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return ht;
	}

	/**
	 * One line per field, in blueprint order, after the total size.
	 */
	public String getStructureInfo() {
		String str = "";
		str += "Record size is " + this.blueprint.recordSize()+ Util.getLineSeparator();
		for(int i=0;i<blueprint.fieldCount(); i++) {
			str += "title=["+blueprint.title(i)+"] position=["+blueprint.offset(i)+"] date type=["+blueprint.dataType(i)+"] size=["+blueprint.length(i)+"]"+Util.getLineSeparator();
		}
		return str;
	}

	public int recordSize() {
		return this.blueprint.recordSize();
	}
	
	/**
	 * get field position with title
	 * @param key
	 * @return
	 */
	int getIndexWithTitle(String key) { 
		// An unknown title gives -1; the typed accessor then fails inside its try, so a getter
		// returns its fallback and a setter writes nothing.
		Integer idx = blueprint.posOfTitle.get(key);
		if(idx==null){
			return -1;
		}
		return idx.intValue();
	}
	public int getInt(String key) { 
		return getInt(getIndexWithTitle(key));
	}
	public String getString(String key) { 
		return getString(getIndexWithTitle(key));
	}
	public double getDouble(String key) {
		return getDouble(getIndexWithTitle(key));
	}
	public long getLong(String key) { 
		return getLong(getIndexWithTitle(key));
	}
	public long getDate(String key) { 
		return getDate(getIndexWithTitle(key));
	}
	public String getTime14(String key) { 
		return getTime14(getIndexWithTitle(key));
	}	
	
	public void setInt(String key, int value) {
		setInt(getIndexWithTitle(key),value);
	}
	public void setString(String key, String value) { 
		setString(getIndexWithTitle(key),value);
	}
	public void setDouble(String key,double value) {
		setDouble(getIndexWithTitle(key),value);
	}
	public void setLong(String key,long value) {
		setLong(getIndexWithTitle(key),value);
	} 
	public void setDate(String key,long value) {
		setDate(getIndexWithTitle(key),value);
	}
	public void setTime14(String key, String time14) {
		setTime14(getIndexWithTitle(key),time14);
	}
	
	/**
	 * Times 100000 encode14/decode14 round trips on a sample schema. The setInt after the loop
	 * rewrites I1 in the buffer, so the last decode14 shows 3333.
	 */
	public static void main(String args[]){
		SpeedGun sg = new SpeedGun();
		ArrayList<String> schema = new ArrayList<String>();
		schema.add("A1:VARCHAR:20");
		schema.add("A2:CHAR:10");
		schema.add("A3:CHAR:100");
		schema.add("I1:INT:4");
		schema.add("A4:CHAR:24");
		schema.add("I2:INT:4");
		schema.add("A5:CHAR:1");
		schema.add("D1:DATE:8");
		
		Record record = new Record(schema);
		Util.llog(record.getStructureInfo());

		HashMap<String,String> send = new HashMap();
		HashMap<String,String> ht = new HashMap();
		ht.put("A1", "A1 DATA~~~~~~이라규~~");
        ht.put("A2", "A2 DATA~~~~~~이라규~~");
        ht.put("A3", "A3 DATA~~~~~~이라규~~");
        ht.put("A4", "A4 DATA~~~~~~이라규~~");
        ht.put("A5", "A5 DATA~~~~~~이라규~~");
        ht.put("I1", "214314321");
        ht.put("I2", "3214314");
        ht.put("L1",Timex.toFormat14());
        ht.put("L2","19700101080000");
        ht.put("D1",Timex.toFormat14());
        
        sg.start();
        for(int i=0;i<100000;i++){
	        record.encode14(ht);
	        record.decode14();
	     }
        record.setInt("I1",3333);
		Util.llog(record.decode14());
		sg.stop();
        Util.llog("time="+sg.getRunningTime());
	}
}
