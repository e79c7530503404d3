package bririvio.queue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import bririvio.template.ErrorMsg;
import bririvio.util.Debug;
import bririvio.util.Filex;
import bririvio.util.NetByte;
import bririvio.util.Util;

//FileQue
//simple file based queue of fixed size byte[] records : push(byte[]), pop(byte[])
public class FileQue extends ErrorMsg {
	/**
	 * Error codes are all negative; push and pop return 1 on success, and isPushable and enlarge
	 * return 0 on success.
	 */
	public final static int E_QUEUE_FULL=-100;
	public final static int E_NO_STORAGE=-101;
	public final static int E_SYS_FAIL =-200;
	
	String mBaseDir=""
		,mQueueName=""
		;
	int mEnlargeNum=1000
		,mTotal=0
		,mHead=0
		,mTail=0
		,mRecordSize=-1
		;

	//file queue version
	public final static String FILE_QUEUE_VERSION ="BRIRIVIO_FILEQ1.3";
	String mFileQueueVersion = null;
	String mQueFile=null;
	String mSchemaText ="";
	//head tail recordSize maxCount autoIncrement recordSchemaLength
	
	/**
	 * File header structure 
	 * MSIZE(40),HEAD(4),TAIL(4),RECORD_SIZE(4)
	 * MAX_COUNT(4),AUTO_INCREMENT_FLAG(4),SCHEMA_LENGTH(4)
	 * SCHEMA_TEXT(variable length)
	 * --> the value of MSIZE is 40 for compatibility
	 * --> SCHEMA_LENGTH is added since 1.3 version
	 * */
	int 
	  lenFileQueueVersion =40
	, lenHead=4
	, lenTail=4
	, lenRecordSize=4		
	, lenMaxCount=4
	, lenAutoIncrement=4
	, lenSchemaLength=4
	;
	/**
	 * Header offsets: version at 0, head at 40, tail at 44, record size at 48, max count at 52,
	 * auto-increment flag at 56, schema length at 60, and schema text from 64.
	 */
	int
	 posFileQueueVersion =0
	, posHead=posFileQueueVersion+lenFileQueueVersion
	, posTail=posHead+lenHead
	, posRecordSize=posTail+lenTail
	, posMaxCount=posRecordSize+lenRecordSize
	, posAutoIncrement=posMaxCount+lenMaxCount	

//add since version 1.3
	, posSchemaLength=posAutoIncrement+lenAutoIncrement
	;
	
	/**
	 * Stays -1 until makeQueueFile or _launch2FileSystem works out where the record area starts.
	 */
	int startPositionOfQueue =-1; //record queue start position of byte 
	RandomAccessFile m_raf=null;
	boolean mIsAutoIncrement=true;	
//post-poning shrink (1 ~ Long.max) 
	long lastShrinkCheckTime =0; //last shrink check time
	long shrinkPeriodMillis =1000*60*60L; //default 60 min	
	/**
	 * With total 5000, a count of 1500 or fewer (ratio 0.30 or less) allows a shrink.
	 */
	float shrinkRatio=0.30f; // shrink when only left 30% or less then 30 %
//read/write buffer
	byte[] writeBuffer=null; //data write buffer
	
	public void setShrinkPeriodMillis(long millis) {
		if(millis <1) {
			Util.llog("too short period(millis) time={}",millis);
			return;
		}
		shrinkPeriodMillis =millis;
	}

	long lastPopTime=0,lastPushTime=0;
	public long getLastPopTime() {		return lastPopTime;	}
	public void setLastPopTime(long lastPopTime) {
		this.lastPopTime = lastPopTime;
	}
	public long getLastPushTime() {
		return lastPushTime;
	}
	public void setLastPushTime(long lastPushTime) {
		this.lastPushTime = lastPushTime;
	}
	
	void tryShrink() {
		// The check time starts at 0, so the first eligible pop checks at once. It is only reset
		// after a successful shrink, so a failing shrink is retried on every pop.
		if(System.currentTimeMillis() -lastShrinkCheckTime <shrinkPeriodMillis ) {
			return;
		}
		int total = getTotal();
		// A queue at or below its initial size is never shrunk.
		if(total <=mEnlargeNum) {
			return;
		}
	//get count
		if( count()/(float)total > shrinkRatio ) {
			return;
		}
		boolean b_res= shrink( mEnlargeNum );
		if(b_res ==false) {
			return;
		}
// reset check time	
		lastShrinkCheckTime=System.currentTimeMillis();						
	}
	
	public FileQue(String basedir, String queue_name, int record_size) {
		try {
			mQueueName = queue_name;
			mBaseDir = new File(basedir).getCanonicalPath();
			mQueFile = new File(mBaseDir+"/"+mQueueName+".que").getCanonicalPath();
		} catch ( Exception e) {
			e.printStackTrace();
		}
		setRecordSizeOnlyMemory(record_size); //set record size at this time..
	}
	
	
	/**
	 * The record size stays -1 here, and makeQueueFile rejects a negative size, so a new file
	 * needs a schema set before launch.
	 */
	public FileQue(String basedir, String queue_name) {
		try {
			mQueueName = queue_name;
			mBaseDir = new File(basedir).getCanonicalPath();
			mQueFile = new File(mBaseDir+"/"+mQueueName+".que").getCanonicalPath();	
		} catch ( Exception e) {
			e.printStackTrace();
		}	
	}
	public FileQue(String basedir, String queue_name, String schema_file) {
		try {
			mQueueName = queue_name;
			mBaseDir = new File(basedir).getCanonicalPath();
			mQueFile = new File(mBaseDir+"/"+mQueueName+".que").getCanonicalPath();
			setSchemaWithFileName(schema_file);		
		} catch ( Exception e) {
			e.printStackTrace();
		}	
	}
	public int setSchemaWithFileName(String schema_file) {
		//read text..
		String schema_text=Filex.getText(schema_file); 
		if(schema_text ==null)  {
			Debug.log("can't read FileQue schema file=%s",schema_file);
			return -1;
		}
		return setSchemaWithText(schema_text);
	}
	public int setSchemaWithText(String schema_text) {
		if(schema_text==null) return -1;

		//make record template for record size
		ArrayList<String> record_schema=RecordSchemaMaker.parse(schema_text);
		if(record_schema==null) {
			setErrMsg("can't parse schema and record size is not set");
			return -1;
		}
		// template assign
		Record record = new Record(record_schema);

		//set member
		mSchemaText = schema_text;
		// Memory only; the size reaches the file header only when makeQueueFile creates the file.
		setRecordSizeOnlyMemory( record.recordSize() ); //set recordSize
		return 0;
	}
	
	public void setEnlargeNum(int num) {
		if(num >0) {
			mEnlargeNum = num;
		}
	}
	public String getFileName() {
		return mQueFile;
	}
	public void autoIncrement(boolean b) {
		mIsAutoIncrement =b;
	}
	public boolean isAvailable() {
		if(m_raf==null) return false;
		return true;
	}
	
	public boolean launch2FileSystem() {
		synchronized(this) {
			boolean b_res = _launch2FileSystem();
			// a failed launch leaves no open file, so isAvailable reports false
			if( !b_res ) { close(); m_raf = null; }
			return b_res;
		}
	}
	boolean _launch2FileSystem() {
/* execution sequence.
 * 1. file check and creation 
 * 2. open 
 * 3. get inner values
 * 		decode - version, head,tail, recordSize total auto_increment schemaSize		
 * -------------------------------------------------
 * 4. verify values
 * 5. read schema and get schemaSize
 * 6. get record start position 					
 * */	
	boolean b_res = false;

//check for file creation
	b_res = Filex.isFile( getFileName() );
	if(b_res ==false) {
		// makeQueueFile closes the file it creates, so it is reopened below.
		b_res = makeQueueFile();
		if(b_res ==false) return false;
	}
		
//open random access file
	try {
		m_raf = new RandomAccessFile(getFileName(),"rw");
	} catch (Exception e) {
		setErrMsg( Util.getMethodName(this)+">> err=["+e.getMessage()+"]");
		return false;
	}

//-- inner values --		
		mFileQueueVersion = decodeString(posFileQueueVersion, lenFileQueueVersion);
		// The prefix is "BRIRIVIO_FILEQ" and the rest, "1.3", is parsed as the version number.
		String prefix=FILE_QUEUE_VERSION.substring(0, 14);
		double version;
		try {
			version = Double.parseDouble( mFileQueueVersion.substring(14) );
		} catch (Exception e1) {
			// A version of 0 selects the pre-1.3 layout below.
			version =0; //if 0 this queue has no schema region..
		}	
		// When the read fails, decodeString returns text starting with "[ERROR]", which fails this
		// prefix check.
		if( mFileQueueVersion.startsWith(prefix) ==false) {
			setErrMsg(Util.getMethodName(this)+">> invalid file q version. err=["+mFileQueueVersion +"]");
			return false;
		}			
		// decodeInt returns -999999 on a read failure, so these negative checks also catch I/O
		// errors.
		mHead = decodeInt(posHead);
		if(mHead<0) {
			setErrMsg("head position=["+mHead+"] is inavlid");
			return false;
		}
		mTail = decodeInt(posTail);
		if(mTail<0) {
			setErrMsg("tail position=["+mTail+"] is inavlid");
			return false;
		}
		int record_size = decodeInt(posRecordSize);
		// Each record is limited to 10,000,000 bytes.
		if(record_size<0 || 10000000 <record_size ) {
			setErrMsg("record size(mReccordSize)=["+getRecordSize()+"] is invalid");
			return false;
		}			
		// The size stored in the header replaces any size given by the constructor or schema.
		setRecordSizeOnlyMemory( record_size);	
		mTotal = decodeInt(posMaxCount);
		if(mTotal <0) {
			setErrMsg("total count=["+mTotal+"] is inavlid");
			return false;
		}
		int n_res = decodeInt(posAutoIncrement);
		if(n_res <0) {
			setErrMsg("auto inrement value=["+n_res+"] is inavlid");
			return false;
		}
		if( n_res>0) {
			mIsAutoIncrement =true;
		} else {
			mIsAutoIncrement =false;
		}		
//if file version is prior to 1.3, the schema region is not supported..
		if(version <1.3) {
			// Records start at 60, where the schema length field sits in 1.3 files.
			startPositionOfQueue =posAutoIncrement+lenAutoIncrement;
			//case of prior version...
		} else {
			int schema_length = decodeInt(posSchemaLength);
			mSchemaText = decodeString(posSchemaLength+lenSchemaLength, schema_length);
			// For example, a 200-byte schema puts the first record at 60+4+200 = 264.
			startPositionOfQueue =posSchemaLength + lenSchemaLength +schema_length;
		}
		return true;
	}
	
	boolean encodeString(String text, int offset, int max_len) {
	try {
		if(text==null) return false;
	  	// Uses the platform default charset, as decodeString does. Longer text is cut to max_len
	  	// and shorter text is padded with zero bytes.
	  	byte[] src = text.getBytes();
	  	int str_len=0;
	  	str_len = (src.length > max_len) ?max_len: src.length;
	  	byte[] bb = new byte[max_len];
		System.arraycopy(src, 0, bb, 0, str_len);
		m_raf.seek(offset);
		m_raf.write(bb,0,max_len);
		return true;
	} catch (Exception e) {
			e.printStackTrace();
			setErrMsg(Util.getMethodName(this)+">> err=["+e.getMessage()+"]");
		return false;
		}
	}
	String decodeString(int offset, int max) {
		byte[] buff = new byte[max];
	try {
		m_raf.seek(offset);
		m_raf.read(buff,0,max);
	  	return new String(buff, 0, NetByte.strlen(buff, 0, max));
	}catch (Exception e) {
			e.printStackTrace();
			return "[ERROR]"+e.getMessage();
	}
	}
	
	boolean encodeInt(int num, int offset) {
	try {
		m_raf.seek(offset);
		m_raf.writeInt(num);
			return true;
	  	} catch (Exception e) { 
  		e.printStackTrace();
			setErrMsg(Util.getMethodName(this)+">> err=["+e.getMessage()+"]");
			return false;
	  	}
	}
	int decodeInt(int offset) {
	try {
			m_raf.seek(offset);
			return m_raf.readInt();
	} catch (Exception e) {
			e.printStackTrace();
			return -999999;
		}
	}
	boolean setVersion(String info) {
		return encodeString(info, posFileQueueVersion ,lenFileQueueVersion);
	}
	String getVersion() {
		return mFileQueueVersion;
	}
	boolean setHead(int num) {
		// The in-memory value changes even if the disk write fails.
		mHead = num;
		return encodeInt(num, posHead);
	}
	int getHead() {
		return mHead;
	}
	boolean setTail(int num) {
		mTail = num;
		return encodeInt(num, posTail);
	}
	int getTail() {
		return mTail;
	}
	boolean setTotal(int num) {
		mTotal = num;
		return encodeInt(num, posMaxCount);
	}
	int getTotal() {
		return mTotal;
	}
	public void setRecordSizeOnlyMemory(int num) {
		mRecordSize = num;
	}	
	boolean setRecordSize(int num) {	
		mRecordSize = num;
		return encodeInt(num, posRecordSize);
	}

	public int getRecordSize() {
		return mRecordSize;
	}
	
	boolean makeQueueFile() {
/* 1. set head and tail 0 for queue empty status
 * 2. Note tail is always empty index so if  head == tail that means queue is empty..
 * 3. create space by record number  
 * 4. preventing memory shortage 
 */
		try {
			if( getRecordSize()< 0) {
				throw new Exception("RecordSize is negative!!");
			}
			// For example, 1000 records of 100 bytes need 100,000 bytes of zeroed space.
			int remain_bytes = mEnlargeNum * getRecordSize();
		/*max bytes of whole records within 1MB*/
			int max_bytes_of_record =  (1024*1024/getRecordSize())*getRecordSize();
			byte[] bb = new byte[max_bytes_of_record];
				
		//make directory if not exist
			if( Filex.makeDir(mBaseDir) <0) {	
			//directory create error msg setting..
				setErrMsg(Util.getMethodName(this)+">> can't make directory=["+mBaseDir+"]");
				return false;
			}

			// Only open while writing the new file; finally closes it and sets m_raf to null.
			m_raf = new RandomAccessFile(mQueFile,"rw");
			setVersion(FILE_QUEUE_VERSION);
			setHead(0);
			setTail(0);			
			setRecordSize(getRecordSize());	//write record size to header
			setTotal(mEnlargeNum); //initial total
			//autoIncrement value :1
			if(mIsAutoIncrement) {
				encodeInt(1, posAutoIncrement);
			} else {
				encodeInt(0, posAutoIncrement);
			}
			//schema text, schema length
			byte[] schema_buff= mSchemaText.getBytes();
			encodeInt(schema_buff.length , posSchemaLength);  
			// Written at its exact byte length with no padding; an empty schema puts records at
			// 64.
			encodeString( mSchemaText , posSchemaLength +lenSchemaLength, schema_buff.length);
			startPositionOfQueue = posSchemaLength +lenSchemaLength + schema_buff.length;
		/*	fill data area				 */
			m_raf.seek(startPositionOfQueue);			
			while(max_bytes_of_record>0 && remain_bytes>=max_bytes_of_record) {
				m_raf.write(bb);
				remain_bytes-=max_bytes_of_record;
			}
			bb = new byte[getRecordSize()];
			// Writes the remainder that does not fill a whole 1MB chunk, one record at a time.
			while(remain_bytes>=getRecordSize()){
				m_raf.write(bb);
				remain_bytes-=getRecordSize();
			}
			
			setErrMsg( "queue is created. info=["+getHeaderInfo()+"]" );
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg(Util.getMethodName(this)+">> err=["+e.getMessage()+"]");
			return false;
		} finally {
			try {
				m_raf.close();
				m_raf =null;
			} catch (Exception e) {
				
			}
		}
	
	}

	public boolean shrink() {
		synchronized(this) {
			return _shrink(1000);			
		}
	}
	
	public boolean shrink(int count) {
		synchronized(this) {
		return _shrink(count);			
		}
	}	
	
	boolean _shrink(int init_count) {
		try {
			// The temporary queue "<name>-shrink.que" is in the same directory, so moveFile only
			// renames it.
			FileQue fq = new FileQue(mBaseDir, mQueueName+"-shrink", getRecordSize());
			if( mSchemaText.length() >1) {
			// A schema replaces the record size passed above with the size parsed from the schema.
			fq.setSchemaWithText( mSchemaText );
			}			
			fq.setEnlargeNum(init_count);
			
			if(fq.launch2FileSystem()==false) {
				setErrMsg(fq.getErrMsg());
				fq.close();
				return false;
			}
			//move all records to the new queue
			byte[] buff= new byte[getRecordSize()];
			int n_res=0;
			int head=getHead();
	
			while (true) {
			// false keeps _pop from calling tryShrink again. The lock on this is already held and
			// is reentrant.
			n_res = _pop(buff, false);
				if(n_res <=0) {
					// Both files are closed before the rename below.
					fq.close();
					close();
			break;
				}
				n_res = fq.push(buff);
				if(n_res <0) {
					setErrMsg(fq.getErrMsg());
					// popped records still sit in their slots: the head goes back, the temporary
					// queue is dropped
					setHead(head);
					fq.close();
					Filex.delete(fq.getFileName());
					return false;
				}
			}
			//replace queue file with the shrunk one
			Filex.moveFile(getFileName(), getFileName()+ ".tmp");
			Filex.moveFile(fq.getFileName(), getFileName());
	
			if(launch2FileSystem()==false) {
				setErrMsg(fq.getErrMsg());
				fq.close();
				return false;
			}
			Filex.delete(getFileName()+".tmp");
		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg(Util.getMethodName(this)+">> err=["+e.getMessage()+"]");
			return false;
		}
		return true;
	}

	int writeData(int pos, byte[] buff) {
		if(buff==null) return -1;
			
		// Only buffers of exactly the record size are accepted.
		if( buff.length != getRecordSize()) {
			setErrMsg(Util.getMethodName(this)+">> buff length is not valid. buff len=["+buff.length+"] record len=["+
				getRecordSize()+"]");
			return -2;
		}
		try {
			m_raf.seek(getPos(pos));
			m_raf.write(buff, 0, getRecordSize());
			return 1;
		} catch (Exception e) {
			setErrMsg(Util.getMethodName(this)+">> err=["+e.getMessage()+"]");
			return -1;
		}
	}
	byte[] readData(int pos) {
		byte[] bb = new byte[ getRecordSize() ];
		int n_res = readData(pos, bb);
		if(n_res>=0) {
			return bb;
		} else {
			return null;
		}
	}
	int readData(int pos, byte[] bb) {
		try {
			m_raf.seek(getPos(pos));
			// Returns the bytes read, or -1 at end of file; readData(int) treats only a negative
			// result as failure.
			return m_raf.read(bb,0,getRecordSize());
		} catch (Exception e) {
			setErrMsg(Util.getMethodName(this)+">> err=["+e.getMessage()+"]");
			return -1;
		}
	}


	/**
	 * calculate byte position of record index
	 * */
	int getPos(int pos) {
		// For example, with the start at 64, 100-byte records and index 3, the byte position is
		// 64+300 = 364.
		return startPositionOfQueue+pos*getRecordSize();
	}
	//calculate next data position index..	
	int next(int pos) {
		// A total of 0 would divide by zero; isPushable rejects that before calling next.
		return (pos+1) % mTotal;
	}
	
	// is queue pushable or not?
	int isPushable() {
		if( getTotal() <=0) {
			setErrMsg(Util.getMethodName(this)+">> err=[no storage]");
		return E_NO_STORAGE; //no storage assigned
		}
		// if there is no room  tail+1 == head
  		if (next(getTail()) !=getHead()) {
  			 return 0; 
  		} else {
   			if(mIsAutoIncrement) {
  			//execute enlarging process
  				return enlarge();
  			} else {
  			/* return E-Queue full code on auto_increment =0 */
  				return E_QUEUE_FULL; //queue full
  			}
  		}
	}
	
	/**
	 * String,byte[] push/pop
	 * push byte[]
	 * */
	public int pushString(String text) {
		synchronized(this) {
			// Allocated once, at the record size in effect on the first call.
			if(writeBuffer==null) {
				writeBuffer = new byte[getRecordSize() ];
			}
			NetByte.encodeString(text, writeBuffer, 0, getRecordSize());	
			int n_res= push(writeBuffer); 
			return n_res;
		}
	}
	public String popString() {
		byte[]  buff =new byte[getRecordSize()] ;
		// The result of pop is not checked, so the buffer is decoded whether or not a record was
		// read.
		pop( buff ); 
		return NetByte.decodeString(buff, 0, getRecordSize());
	}	
	public int push(byte[] bb) {
	synchronized(this) {		
		setLastPushTime(System.currentTimeMillis());
	//check if queue is writable
  		int n_res = isPushable();
		if(n_res<0) return n_res;
		
		n_res = writeData(getTail(), bb);
  		if(n_res <0) return n_res;
//set new tail position +1	
 	  	setTail( next(getTail()) );
 	  	return 1;
	 }
	}//push
	
   public int pop(byte[] bb) {
    return _pop(bb, true); 
   }
   int _pop(byte[] bb, boolean check_shrink) {
   synchronized(this) {
  	setLastPopTime(System.currentTimeMillis());
  	if(check_shrink) {
  		tryShrink();	 	
  	}
  	
	// head == tail always means the queue is empty.
	if( getHead() == getTail() ) return 0; //no data
  		
	int n_res = readData(getHead(), bb);
	if(n_res <0) return n_res;
	
//set new head position +1		
  	setHead( next(getHead()) );
	return 1;
   }
  }
   
   /**
    * queue with auto enlarge feature
    * push over maximum Q size, that will be automatically added specified space
	* */
	int enlarge() {
		//create empty space of section
		byte[] bb = new byte[getRecordSize()];
		// For example, a total of 1000 with mEnlargeNum 1000 grows to 2000.
		int old_total=getTotal();
		int next_total= old_total +mEnlargeNum;
		
		//fill empty
		for( int i=old_total; i< next_total; i++) {
			writeData(i, bb);
		}
		//a wrapped queue keeps FIFO order: the records from head to the old end move to the new end
		for( int i=old_total-1; getHead() >0 && i>= getHead(); i--) {
			if( readData(i, bb) <0 || writeData(i+mEnlargeNum, bb) <0) return E_SYS_FAIL;
		}
		if( ! setTotal(next_total) ) {
			return E_SYS_FAIL;
		}
		if( getHead() >0 && ! setHead(getHead()+mEnlargeNum) ) return E_SYS_FAIL;
		
	return 0; //success
	}
   
  //file header info.
	public String getHeaderInfo() {
		if(m_raf ==null) {
			return "queue file is not open.";
		}
		return "version=["+getVersion()+"] head=["+getHead()+"] tail=["+getTail()+"] count=["+count()+"] rec_size=["+
getRecordSize()+"] total=["+getTotal()+"]";
	}
 	public int count() {
 	synchronized(this) {
 	/*
 	 * case 1 (getTail() >=getHead) count=tail-head
 	 * case 2 (getTail() <getHead) count=(total-head)+tail
 	 * 
 	 * head:index of first value tail:index of next of last value
 	 * */	
 	 if( getHead() <=getTail() ) {
 		 return getTail()- getHead(); 
 	 } else {
  		// Wrapped case: total 1000, head 990 and tail 10 give 1000-990+10 = 20.
  		return getTotal() -getHead() +getTail();
 	 }
 	}
 	}

   	public void close() {
   	synchronized(this) {
   			try { m_raf.close(); } catch(Exception e) {}
   	}
   	}

   	public Record getRecord() {
   	try {
   		if( mSchemaText.length() <1) {
   			throw new Exception ("SchemaText is not set. set schema text before call");
   		}
   		
		ArrayList<String> record_schema=RecordSchemaMaker.parse( mSchemaText );
		Record record = new Record(record_schema);
		return record;
   	} catch (Exception e) {
   		e.printStackTrace();
   		return null;
   	}
   	}
   	
   	public String getSchemaAsText() {
   		return mSchemaText;
   	}
   	public ArrayList<String> getSchema() {
   		return RecordSchemaMaker.parse(mSchemaText);
   	}
	
	public static void main(String[] args) {
		String schema_file="./sample/ad-dbque.schema";
	//sample code
		Record record = new Record(RecordSchemaMaker.getSchema(schema_file) );
		byte[] b1 = new byte[record.recordSize()];
		
		//set schema and push...
		String dir = "./sample";
		String filename ="kk";
		FileQue fq = new FileQue(dir, filename);
		//read schema and set_schema(schema_text);
		fq.setSchemaWithFileName( schema_file );
		if(fq.launch2FileSystem()==false) {
			Util.llog("init fail... "+fq.getErrMsg());
			return;
		}
		Util.log("after init.... "+fq.getHeaderInfo());
		//push
		for(int i=0; i<100000; i++) {
			NetByte.encodeString(""+i, b1, 0, b1.length);
			fq.push(b1);
		}
		Util.log("after push.... "+fq.getHeaderInfo());
		
		while (true){
			int n_res =fq.pop(b1);
			if(n_res<=0) break;
			Util.llog(NetByte.decodeString(b1, 0, b1.length));
		}
		Util.log("after pop.... "+fq.getHeaderInfo());
		
		//schema check
		Util.llog(fq.getFileName());
		Util.llog( fq.getSchemaAsText() ); 
		Util.llog( fq.getSchema() ); //array list version
		
		fq.close();
		// After close, count still works from the in-memory head, tail and total.
		System.out.println(  fq.count() );	
	}
}
