/*
 * Keeps an in-memory copy of the fields marked as cached, on top of a file-backed record store.
 * load() reads the schema through the base class and counts the cached fields of each type. It
 * then gives each cached field a slot inside its type group in mCachePosition and allocates the
 * pool. Last, it copies every stored record into memory. Typed getters read a cached field from
 * memory and any other field from the file; setX writes the file first and then the cache, while
 * setXOnCache changes memory only. saveCacheData2Disk later pushes memory values back through
 * getRecord and setRecord. load() must run before any field-position accessor, because
 * mCachePosition stays null until then.
 */
package bririvio.db;

import java.util.HashMap;
import java.util.List;

import bririvio.db.element.Field;
import bririvio.queue.Record;
import bririvio.util.NetByte;
import bririvio.util.Util;

/**
 * IN MEMORY DB
 */



public class YLDB extends YLDBFile {

	/**
	 * Adds one line per schema field to the base description, showing that field's cache slot. For
	 * example, with three fields where only field 1 is a cached int, the lines read [0]=-1, [1]=0
	 * and [2]=-1.
	 */
	@Override
	public String getStructorInfo(){
		String s_res = super.getStructorInfo();
		// Before load() there is no slot map, so only the base text is returned.
		if(mCachePosition == null) return s_res;
		
		s_res += " CACHE INFOMATION " + LF;
		for(int i=0; i< mCachePosition.length; i++){
			s_res += "POSITION=[" + i + "] CACHE POSITION=[" + mCachePosition[i] + "]" + LF;
		}
		return s_res;
	}
	
	// Implement In Memory Cache;
	YLDBMemory mCache = new YLDBMemory();													// cache
	/**
	 * Indexed by schema field position. Each entry holds the slot inside that field's type group
	 * in mCache, or -1 when the field is not cached. Every accessor below branches on this value
	 * being >= 0.
	 */
	int[] mCachePosition = null;															// cache에서 field_position
	public YLDB(String filename){ super(filename); }
	int mLogCount = 50000; 
	/**
	 * Held only around the per-field copy loops of setRecord and getRecord.
	 */
	Object mMutex = new Object();
	public void setLogCount(int count){ mLogCount = count;}
	
	
	/**
	 * Leaves mCachePosition null. The overrides below index it directly, so calling them after
	 * this load throws a NullPointerException.
	 */
	public boolean loadSchemaOnly(){	return super.load(); }
	@Override public boolean load(){			
		if(!super.load()) return false;
		// initialize cache 
		// Allocate Cach Memory Pool
		int count_of_string = 0;
		int count_of_int = 0;
		int count_of_long = 0;
		int count_of_double = 0;
		int count_of_float = 0;
		int count_of_date = 0;
		
		// Count Of each data type
		// set cache Data, Collect Position Array for cache
		mCachePosition = new int[fieldsCount()];
		// Pre-filling with -1 makes every uncached field fall through to the file in the
		// accessors, because the pass below only assigns slots to cached fields.
		for(int i=0; i< fieldsCount(); i++) mCachePosition[i] = -1;
		for(int i=0; i< fieldsCount(); i++){
			Field field = recordBlueprint.getField(i);

			if(field.isCache() == false) continue; 
			// Types 1, 3 and 8 share the string group. For example, cached fields of types [1, 4,
			// 8, 10] count 2 strings, 1 int and 1 date.
			switch(field.mType) {
				// string types
				case 1: 
				case 3: 
				case 8: 
					count_of_string++; break;
				case 4: 		count_of_int++; 		break;
				case 5: 		count_of_long++; 	break;
				case 6:		count_of_float++; 	break;
				case 7: 	count_of_double++; break;
				case 10: 		count_of_date++; break;
			}
		}
		// The cache is sized to the record count as it stands at load time.
		mCache.setTotal(this.mRecordCount); 
		mCache.setCountInt(count_of_int); 
		mCache.setCountLong(count_of_long); 
		mCache.setCountDouble(count_of_double); 
		mCache.setCountString(count_of_string); 
		mCache.setCountFloat(count_of_float); 
		mCache.setCountDate(count_of_date); 

		/////		
		// set cache Data
		int idx_int = 0, idx_long = 0, idx_double = 0, idx_string = 0, idx_float=0, idx_date=0;
		for(int i=0; i< this.fieldsCount(); i++){
			Field field = recordBlueprint.getField(i);
			if(field.isCache() == false) continue; 
			switch(field.getDataType()) {
				case 1: 
				case 3: 
				case 8: 
					mCachePosition[i] = idx_string; 
					mCache.setLenString(idx_string, field.mLen); 
					mCache.setTitleString(idx_string, field.mTitle); 
					idx_string++; break;
					
				case 4: 	
					mCachePosition[i] = idx_int; 
					mCache.setTitleInt(idx_int, field.mTitle); 
					idx_int++; break;
					
				case 5: 	
					mCachePosition[i] = idx_long; 
					mCache.setTitleLong(idx_long, field.mTitle);  
					idx_long++; break;
					
				case 6: 
					mCachePosition[i] = idx_float; 
					mCache.setTitleFloat(idx_float, field.mTitle); 
					idx_float++; break;
					
				case 7: 	
					mCachePosition[i] = idx_double; 
					mCache.setTitleDouble(idx_double, field.mTitle);  
					idx_double++; break;
					
				case 10: 	
					mCachePosition[i] = idx_date; 
					mCache.setTitleDate(idx_date, field.mTitle);  
					idx_date++; break;
			}
		}
		
		// allocate memory for cache
		if(mCache.createPool() == false) return false;
		
		// pos is both the start of the next batch of 1000 and the cache row of each record copied.
		// The cache row therefore equals the record position in the file. Copying ends when
		// getMultiRecord returns null.
		int pos =0;
		while(true){
			List<Record> records = getMultiRecord(pos, 1000);
			if(records == null) break;
			for(Record rec : records){
				copy2Cache(pos, rec);
				pos++;
			}
		}
		return true;
	}
	
	// record to cache
	void copy2Cache(int pos, Record record){
		// The record is decoded into a map from title to text. Each cached field is then looked up
		// by title and parsed with the Util converters; date fields are parsed with atol and
		// stored as long.
		HashMap<String, String> ht = record.decode();
		String value;
		
		for(int j=0; j< this.fieldsCount(); j++){
			Field field = recordBlueprint.getField(j);
			if(field.isCache() == false) continue; 
			
			value = ht.get(field.getTitle()); 
			switch(field.getDataType()) {
				case 1: 
				case 3: 
				case 8: 
					mCache.setString(pos, mCachePosition[j], value); 
					break;
				case 4: 	 mCache.setInt(pos, mCachePosition[j], Util.atoi(value));  			break;
				case 5: 	 mCache.setLong(pos, mCachePosition[j], Util.atol(value));  			break;
				case 6: 	mCache.setFloat(pos, mCachePosition[j], Util.atof(value)); 			break;
				case 7: mCache.setDouble(pos, mCachePosition[j], Util.atod(value));  		break;
				case 10: 	 mCache.setDate(pos, mCachePosition[j], Util.atol(value));  			break;
			}
		}
	}
	//////////
	// get data / check cache first
	/////////
	@Override public int getInt(int pos, int field_pos){
		if(mCachePosition[field_pos] >= 0) return mCache.getInt(pos, mCachePosition[field_pos]);
		return super.getInt(pos, field_pos);
	}
	@Override public long getLong(int pos, int field_pos){
		if(mCachePosition[field_pos] >= 0) return mCache.getLong(pos, mCachePosition[field_pos]);
		return super.getLong(pos, field_pos);
	}
	@Override public double getDouble(int pos, int field_pos){
		if(mCachePosition[field_pos] >= 0) return mCache.getDouble(pos, mCachePosition[field_pos]);
		return super.getDouble(pos, field_pos);
	}
	@Override public String getString(int pos, int field_pos){
		if(mCachePosition[field_pos] >= 0) return mCache.getString(pos, mCachePosition[field_pos]);
		return super.getString(pos, field_pos);
	}
	@Override public float getFloat(int pos, int field_pos){
		if(mCachePosition[field_pos] >= 0) return mCache.getFloat(pos, mCachePosition[field_pos]);
		return super.getFloat(pos, field_pos);
	}
	@Override public long getDate(int pos, int field_pos){
		if(mCachePosition[field_pos] >= 0) return mCache.getDate(pos, mCachePosition[field_pos]);
		return super.getDate(pos, field_pos);
	}
	
	
	/////////////
	// set data by field_position / Only can Change cache
	/////////////
	public int setIntOnCache(int pos, int field_pos, int val){
		if(mCachePosition[field_pos] >= 0) return mCache.setInt(pos, mCachePosition[field_pos], val);
		return 0; 
	}
	/**
	 * The file is written first. If that returns a negative code, the cache is left untouched, so
	 * memory and file do not diverge. Otherwise the result is the cache setter's, or 0 for an
	 * uncached field.
	 */
	@Override public int setInt(int pos, int field_pos, int val){
		if(super.setInt(pos, field_pos, val) < 0) return -1;
		if(mCachePosition[field_pos] >= 0) return mCache.setInt(pos, mCachePosition[field_pos], val);
		return 0; 
	}
	public int setLongOnCache(int pos, int field_pos, long val){
		if(mCachePosition[field_pos] >= 0) return mCache.setLong(pos, mCachePosition[field_pos], val);
		return 0; 
	}
	@Override public int setLong(int pos, int field_pos, long val){
		if(super.setLong(pos, field_pos, val) < 0) return -1;
		if(mCachePosition[field_pos] >= 0) return mCache.setLong(pos, mCachePosition[field_pos], val);
		return 0; 
	}
	
	public int setFloatOnCache(int pos, int field_pos, float val){
		if(mCachePosition[field_pos] >= 0) return mCache.setFloat(pos, mCachePosition[field_pos], val);
		return 0; 
	}
	@Override public int setFloat(int pos, int field_pos, float val){
		if(super.setFloat(pos, field_pos, val) < 0) return -1;
		if(mCachePosition[field_pos] >= 0) return mCache.setFloat(pos, mCachePosition[field_pos], val);
		return 0; 
	}
	
	public int setDateOnCache(int pos, int field_pos, long val){
		if(mCachePosition[field_pos] >= 0) return mCache.setDate(pos, mCachePosition[field_pos], val);
		return 0; 
	}
	@Override public int setDate(int pos, int field_pos, long val){
		if(super.setDate(pos, field_pos, val) < 0) return -1;
		if(mCachePosition[field_pos] >= 0) return mCache.setDate(pos, mCachePosition[field_pos], val);
		return 0;
	}
	
	public int setDoubleOnCache(int pos, int field_pos, double val){
		if(mCachePosition[field_pos] >= 0) return mCache.setDouble(pos, mCachePosition[field_pos], val);
		return 0; 
	}
	@Override public int setDouble(int pos, int field_pos, double val){
		if(super.setDouble(pos, field_pos, val) < 0) return -1;
		if(mCachePosition[field_pos] >= 0) return mCache.setDouble(pos, mCachePosition[field_pos], val);
		return 0; 
	}
	
	/**
	 * Both Object overloads convert through toString(), so a null argument throws a
	 * NullPointerException.
	 */
	public int setStringOnCache(int pos, int field_pos, Object o){ return setStringOnCache(pos, field_pos, o.toString()); }	
	public int setString(int pos, int field_pos, Object o){ return setString(pos, field_pos, o.toString()); }	
	
	public int setStringOnCache(int pos, int field_pos, String val){
		if(mCachePosition[field_pos] >= 0) return mCache.setString(pos, mCachePosition[field_pos], val);
		return 0; 
	}
	@Override public int setString(int pos, int field_pos, String val){
		if(super.setString(pos, field_pos, val) < 0) return -1;
		if(mCachePosition[field_pos] >= 0)	return mCache.setString(pos, mCachePosition[field_pos], val);
		return 0; 
	}
	
	/////////////
	// set data by field_name
	///////////////////
	
	// get;
	public int 	 getInt(int pos, String field_name){ return getInt(pos, recordBlueprint.getIndexWithTitle(field_name)); }
	/**
	 * The name-based overloads turn the title into a schema index with getIndexWithTitle and
	 * delegate to the position-based methods, keeping the same cache routing.
	 */
	public long  getLong(int pos, String field_name){ return getLong(pos, recordBlueprint.getIndexWithTitle(field_name));}
	public double getDouble(int pos, String field_name){ return getDouble(pos, recordBlueprint.getIndexWithTitle(field_name));}
	public String getString(int pos, String field_name){ return getString(pos, recordBlueprint.getIndexWithTitle(field_name));}
	public float getFloat(int pos, String field_name){ return getFloat(pos, recordBlueprint.getIndexWithTitle(field_name));}
	public long getDate(int pos, String field_name){ return getDate(pos, recordBlueprint.getIndexWithTitle(field_name));}
	
	// set on Cache ( Speed Up )
	public int setIntOnCache(int pos, String field_name, int val){ return setIntOnCache(pos, recordBlueprint.getIndexWithTitle(field_name), val); }
	/**
	 * Memory-only variants by name; same rules as the position-based OnCache setters.
	 */
	public int setLongOnCache(int pos, String field_name, long val){ return setLongOnCache(pos, recordBlueprint.getIndexWithTitle(field_name), val);}	
	public int setDoubleOnCache(int pos, String field_name, double val){ return setDoubleOnCache(pos, recordBlueprint.getIndexWithTitle(field_name),  val);}
	public int setFloatOnCache(int pos, String field_name, float val) { return setFloatOnCache(pos, recordBlueprint.getIndexWithTitle(field_name),  val);}
	public int setDateOnCache(int pos, String field_name, long val) { return setDateOnCache(pos, recordBlueprint.getIndexWithTitle(field_name),  val);}
	public int setStringOnCache(int pos, String field_name, String val){ return setStringOnCache(pos, recordBlueprint.getIndexWithTitle(field_name), val);}
	public int setStringOnCache(int pos, String field_name, Object val){ return setStringOnCache(pos, recordBlueprint.getIndexWithTitle(field_name), val);}
	
	
	// set on DB  ( Have to save)
	public int setInt(int pos, String field_name, int val){ return setInt(pos, recordBlueprint.getIndexWithTitle(field_name), val); }
	/**
	 * Write-through variants by name: file first, then cache.
	 */
	public int setLong(int pos, String field_name, long val){ return setLong(pos, recordBlueprint.getIndexWithTitle(field_name), val);}
	public int setFloat(int pos, String field_name, float val) { return setFloat(pos, recordBlueprint.getIndexWithTitle(field_name),  val);}
	public int setDate(int pos, String field_name, long val) { return setDate(pos, recordBlueprint.getIndexWithTitle(field_name),  val);}
	public int setDouble(int pos, String field_name, double val){ return setDouble(pos, recordBlueprint.getIndexWithTitle(field_name),  val);}
	public int setString(int pos, String field_name, Object val){ return setString(pos, recordBlueprint.getIndexWithTitle(field_name), val);}
	public int setString(int pos, String field_name, String val){ return setString(pos, recordBlueprint.getIndexWithTitle(field_name), val);}
	
	/**
	 * The cache row is cleared only after the file clear succeeds; on failure the base result
	 * (false) is returned and memory is unchanged.
	 */
	@Override 
	public boolean clearRecord(int pos){
		boolean b_res = super.clearRecord(pos);
		if(b_res == false) return b_res;
		mCache.clearRecord(pos);		return true;
	}
	
	/**
	 * After the raw bytes reach the file, each cached field is decoded from buff at its schema
	 * offset into its cache slot, so memory matches what was written. Returns the base's negative
	 * code on failure and 0 otherwise.
	 */
	@Override public int setRecord(int pos, byte[] buff){
		int n_res = super.setRecord(pos, buff);
		if(n_res < 0) return n_res;
		synchronized(mMutex){
			for(int i=0; i< fieldsCount(); i++){
				Field field = recordBlueprint.getField(i);
				if(field.isCache() == false) continue; 
				switch(field.getDataType()) {
					case 1: 	mCache.setString(pos, 	mCachePosition[i],	NetByte.decodeString(buff, field.getOffset(), field.getLen())); 	break;
					case 3: mCache.setString(pos, 	mCachePosition[i],	NetByte.decodeString(buff, field.getOffset(), field.getLen())); 	break;
					case 8: 	 mCache.setString(pos, 	mCachePosition[i],	NetByte.decodeString(buff, field.getOffset(), field.getLen())); 	break;
					case 4: 	 mCache.setInt(pos, 		mCachePosition[i],	NetByte.decodeInt(buff, field.getOffset()));  	break;
					case 5: 	 mCache.setLong(pos, 		mCachePosition[i], 	NetByte.decodeLong(buff, field.getOffset()));  	break;
					case 6: 	 mCache.setFloat(pos, 		mCachePosition[i], 	NetByte.decodeFloat(buff, field.getOffset())); 	break;
					case 7: mCache.setDouble(pos, mCachePosition[i], 	NetByte.decodeDouble(buff, field.getOffset()));  	break;
					case 10:   mCache.setDate(pos, mCachePosition[i], 	NetByte.decodeLong(buff, field.getOffset()));  	break;
				}
			}
		}
		return 0;
	}
	
	/**
	 * buff is first filled from the file. Each cached field's bytes are then overwritten with the
	 * memory value, so changes made through the OnCache setters appear in the returned bytes.
	 */
	@Override public int getRecord(int pos, byte[] buff){
		int n_res = super.getRecord(pos, buff);
		if(n_res < 0) return n_res;
		synchronized(mMutex){
			for(int i=0; i< fieldsCount(); i++){
				Field field = recordBlueprint.getField(i);
				if(field.mIsCache == false) continue; 
				switch(field.mType) {
					case 1: 	 	NetByte.encodeString(mCache.getString(pos, mCachePosition[i]), buff, field.getOffset(), field.getLen());  					break;
					case 3: 	NetByte.encodeString(mCache.getString(pos, mCachePosition[i]), buff, field.getOffset(), field.getLen());  					break;
					case 8: 	 	NetByte.encodeString(mCache.getString(pos, mCachePosition[i]), buff, field.getOffset(), field.getLen());  					break;
					case 4: 		NetByte.encodeInt(mCache.getInt(pos, mCachePosition[i]), buff, field.getOffset());  					break;
					case 5: 		NetByte.encodeLong(mCache.getLong(pos, mCachePosition[i]), buff, field.getOffset());  					break;
					case 6: 	NetByte.encodeFloat(mCache.getFloat(pos, mCachePosition[i]), buff, field.getOffset());  				break;
					case 7:  	NetByte.encodeDouble(mCache.getDouble(pos, mCachePosition[i]),  buff, field.getOffset()); 	break;
					case 10: 		NetByte.encodeLong(mCache.getDate(pos, mCachePosition[i]),  buff, field.getOffset()); 		break;
				}
			}
		}
		return 0;
	}
	
	// save value on cache to disk after All Update is done
	public int saveCacheData2Disk(){
		
		// A schema with no fields has nothing to save.
		if(mCachePosition.length < 1) return 0;
		
		// One buffer of a full record's size is reused for every row.
		byte[] buff = new byte[recordSize()];
		boolean is_empty = true;
		String value = "";
		int count = 0;
		// The inner loop stops at the first cached field, so only that field's value, as text,
		// decides whether the row is written. A string gives "" when empty, while numeric fields
		// always give text such as "0".
		for(int i=0; i< mRecordCount; i++){
			is_empty = true;
			for(int j=0; j< fieldsCount(); j++){
				Field field = recordBlueprint.getField(j);
				if(field.mIsCache == false) continue; 
				
				if(field.mType == 1 || field.mType == 3 || field.mType == 8){
					value = mCache.getString(i, mCachePosition[j]);
					break;
				}
				if(field.mType == 4){
					value = mCache.getInt(i, mCachePosition[j]) + ""; break;
				}
				if(field.mType == 5){
					value = mCache.getLong(i, mCachePosition[j]) + ""; break;
				}
				if(field.mType == 7){
					value = mCache.getDouble(i, mCachePosition[j]) + ""; break;
				}
				if(field.mType == 6){
					value = mCache.getFloat(i, mCachePosition[j]) + ""; break;
				}
				if(field.mType == 10){
					value = mCache.getDate(i, mCachePosition[j]) + ""; break;
				}
			}
			if(value.length() > 0) is_empty = false;
			if(!is_empty){
				// getRecord comes before setRecord so the uncached bytes from the file are kept
				// and the cached bytes come from memory. setRecord then stores the merged record
				// and decodes it back into the cache.
				this.getRecord(i, buff);
				this.setRecord(i, buff);
				count++;
			}
		}
		return 0;
	}
}
