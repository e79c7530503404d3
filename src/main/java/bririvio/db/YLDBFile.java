/*
 * Stores fixed-length records in one random-access file: a header that describes the fields, then
 * one equal-sized slot per record. create() takes a query or a field list, zero-fills the whole
 * file in advance, writes the header and closes the file. load() must run next: it reopens the
 * file, rebuilds the blueprint from the header, and sets the header length and the zero buffer
 * that clearRecord uses. Each accessor finds its bytes at header length plus position times record
 * size, plus the field's offset from the blueprint. Most failures are printed and returned as
 * false, null, an empty string or a negative code rather than thrown.
 */
package bririvio.db;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import bririvio.db.element.Field;
import bririvio.queue.Record;
import bririvio.queue.RecordBlueprint;
import bririvio.template.ErrorMsg;
import bririvio.util.Debug;
import bririvio.util.Filex;
import bririvio.util.Time;
import bririvio.util.Util;

public class YLDBFile extends ErrorMsg
{
	/**
	 * Set by create from the requested size or read from the header by load; nothing else in this
	 * class changes it.
	 */
	protected int mRecordCount = 0;		// 전체 Recoed 개수
	/**
	 * Bytes before the first record slot: create computes it from the field count, and load takes
	 * it from the file pointer after the header, which gives the same value for the same layout.
	 */
	int mHeaderLength = 0;

	RecordBlueprint recordBlueprint = new RecordBlueprint();	// 레코드의 구조를 관리한다.

	/**
	 * The shared handle for all reads and writes, and the lock object for them. It is null until
	 * openMapFile succeeds and again after close, so an accessor called then fails with a caught
	 * exception.
	 */
	RandomAccessFile mRaf = null;

	String mFileName = "";

	int m_err_code = 0;
	/**
	 * A zero-filled buffer one record long that clearRecord writes over a slot; only load sets it.
	 */
	byte[] mEmptyBuff = null;

	/**
	 * The width of the title slot, the version slot and each field-title slot; writeString cuts
	 * field titles to this width.
	 */
	int MAX_TITLE_LEN = 40;

	String YLDB_TITLE = "YLDB by jdoe";
	String YLDB_VERSION = "v1.0";

	
	String LF = Util.getLineSeparator();
	
	protected YLDBFile()
	{
	}
	
	public YLDBFile(String map_file_name)
	{
		mFileName = map_file_name;
	}

	/**
	 * A negative parse result returns false before any file is touched; otherwise the parsed
	 * fields and the INITIAL_SIZE property go to the overload below.
	 */
	public boolean create(String query) 
	{
		YLDBCreateParser p = new YLDBCreateParser();
		
		if(p.parse(query)<0) {
			return false;
		}		
		
		return create(p.getFields(), Util.atoi(p.getProperty("INITIAL_SIZE")));
	}
	
	// map file 을 생성한다.
	public boolean create(ArrayList<Field> fields, int record_count)
	{
		// If the blueprint rejects the fields, creation stops before any file is opened.
		if(recordBlueprint.updateWithFields(fields)<0) {
			return false;
		}

		Field field = null;

		// The existence check keeps create from overwriting an earlier file. The finally block
		// closes the file on success as well, so load() must be called before any record access.
		try {
			// 파일의 존재 유무를 검사한다.
			if (Filex.isFile(mFileName))
				throw new Exception("file=["+mFileName+"] is already exist.");
			
			mRecordCount = record_count;

			// A negative count is rejected before the file is made. Zero is accepted and gives a
			// file that holds only the header.
			if (mRecordCount < 0)
				throw new Exception("INITIAL_SIZE is not set");
			
			if (!this.openMapFile(mFileName))
				throw new Exception("fail to open Map File=["+mFileName+"]");
			
			
			//--------------------------------------------------------------
			// 제일 처음 mHeaderLength 길이만큼에는 structure 관련 정보를 기록한다.
			//--------------------------------------------------------------
			// The header holds the title and version in MAX_TITLE_LEN bytes each, then the field
			// count and record count as 4-byte ints, then 40 + 4 + 4 + 4 bytes per field for
			// title, type, cache flag and length. With 20 fields that is 80 + 8 + 20 * 52 = 1128
			// bytes. load() must read the same layout.
			mHeaderLength = MAX_TITLE_LEN * 2 + 4 + 4 + recordBlueprint.fieldCount() * (MAX_TITLE_LEN + 4 + 4 + 4);

			//--------------------------------------------------------------
			// recordCount 의 수를 계산하여 map file 의 전체 공간을 확보한다.
			//--------------------------------------------------------------			
			long remain_size = mHeaderLength + (long) mRecordCount	* recordSize();	// byte

			// 파일의 크기를 증가 시킨다.
			byte[] buff = new byte[1024 * 1024 * 10];			
			// Zeros are written from the start in 10 MB chunks, so every slot begins zero-filled.
			// For a 25 MB file the loop writes two full chunks and the tail writes the last 5 MB.
			// The long cast in remain_size keeps large files from overflowing int.
			mRaf.seek(0);
			
			while (remain_size > buff.length) 
			{
				mRaf.write(buff);
				remain_size -= buff.length;
			}
			
			if (remain_size > 0)
			{
				mRaf.write(buff, 0, (int) remain_size);			
			}
			
			// 이제는 header 의 정보를 기록한다.
			mRaf.seek(0);

			// The title and version go at offsets 0 and MAX_TITLE_LEN; the zeros left from the
			// fill end each string for readString.
			mRaf.write(YLDB_TITLE.getBytes(), 0, YLDB_TITLE.getBytes().length);
			mRaf.seek(MAX_TITLE_LEN);
			
			mRaf.write(YLDB_VERSION.getBytes(), 0, YLDB_VERSION.getBytes().length);
			mRaf.seek(MAX_TITLE_LEN*2);
			mRaf.writeInt(recordBlueprint.fieldCount());
			mRaf.writeInt(mRecordCount);
			
			// Each field entry starts where the previous one ended: writeString leaves the pointer
			// at the end of the title slot, and the three ints follow in the order load reads
			// them.
			for (int i = 0; i < recordBlueprint.fieldCount(); i++) 
			{
				field = recordBlueprint.getField(i);
				writeString(field.getTitle(), mRaf.getFilePointer(), MAX_TITLE_LEN);
				mRaf.writeInt(field.getDataType());
				mRaf.writeInt((field.isCache() == true) ? 1 : 0);
				mRaf.writeInt(field.getLen());
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.close();
			return false;
		} finally
		{
			this.close();
		}

		return true;
	}

	// map file을 open 한다.
	private boolean openMapFile(String filename) {
		try {
			// Mode "rw" creates the file when it does not exist, which create relies on after its
			// own existence check.
			mRaf = new RandomAccessFile(filename, "rw");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// map file을 close한다.
	public void close() {
		// Setting mRaf to null makes a second close do nothing, as happens when create's catch
		// block and finally block both call it.
		try {
			if (mRaf != null) {
				mRaf.close();
				mRaf = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public RecordBlueprint getRecordBlueprint() 
	{
		return recordBlueprint;
	}

	// map file을 열고 header 정보를 읽어들인다.
	public boolean load() 
	{
		if(!this.openMapFile(mFileName)) {
			return false;
		}
		
		try 
		{
			// The title and version are skipped unread; reading starts at the field count, and
			// each field entry is read back in the order create wrote it.
			mRaf.seek(MAX_TITLE_LEN*2);
			int field_count = mRaf.readInt();
			mRecordCount = mRaf.readInt();
			
			ArrayList<Field> fields = new ArrayList<Field>();
			Field field = null;
			
			for(int i=0;i<field_count;i++)
			{
				field = new Field();
				
				field.setTitle(readString(mRaf.getFilePointer(), MAX_TITLE_LEN));
				field.setDataType(mRaf.readInt());
				field.setIsCache(mRaf.readInt()==1);
				field.setLen(mRaf.readInt());				
				fields.add(field);
			}
			
			recordBlueprint.updateWithFields(fields);
			
			// After the last field entry the pointer sits at the first record slot; for the
			// 20-field table in main this is 1128.
			mHeaderLength = (int) mRaf.getFilePointer();
			// clearRecord writes this buffer, so it works only after load.
			mEmptyBuff = new byte[recordBlueprint.recordSize()];
			return true;
		} catch (Exception e) 
		{
			e.printStackTrace();
			setErrMsg("load fail."+e);
			this.close();
			return false;
		}		
	}

	public String getStructorInfo() 
	{
		String res = "";	
		
		res += recordBlueprint.getStructureInfo();
		
		res += "FIELDS COUNT=[" + recordBlueprint.fieldCount() + "]\n";
		res += "RECORDS COUNT=[" + mRecordCount + "]\n";
		
		return res;
	}

	/**
	 * Builds one "title:[value]" line per field of record pos, choosing the reader by type code.
	 * Codes 1, 3 and 8 are read as text, and code 10 is formatted as yyyyMMddHHmmss. Any other
	 * code prints an UNKNOWN marker with no value.
	 */
	public String getInfoOfData(int pos) 
	{
		String res = "";
		int i = 0;
		
		Time time14 = new Time("yyyyMMddHHmmss");
		
		for (i = 0; i < recordBlueprint.fieldCount(); i++)
		{
			Field field = recordBlueprint.getField(i);
			

			res += field.mTitle + ":";

			switch (field.mType) 
			{
				
				case 1:
				case 3:
				case 8:
					res += "[" + getString(pos, i) + "]";
					break;				
				case 4:
					res += "[" + this.getInt(pos, i) + "]";
					break;
				case 5:
					res += "[" + this.getLong(pos, i) + "]";
					break;
				case 7:
					res += "[" + this.getDouble(pos, i) + "]";
					break;

				case 10:
					res += "[" + time14.toFormat(this.getDate(pos, i)) + "]";
					break;

				// 아직 구현하지 못한것들				
				default :
					res += "UNKNOWN field idx=[" + i + "]";
			}

			res += LF;
		}

		return res;
	}

	// Record 의 위치를 지정한다.
	// n ==> 0, 1... records()-1
	public boolean isValidPosition(int n) 
	{
		// The accessors below do not call this check, so a caller must test positions here. With
		// 10000 records, 9999 passes and 10000 fails.
		if (n >= 0	&& n < mRecordCount)
			return true;

		return false;
	}

	public int recordsCount() 
	{
		return mRecordCount;
	}

	// Records 의 Size를 리턴한다.
	public int recordSize() 
	{
		return recordBlueprint.recordSize();
	}

	// Field 의 개수를 리턴한다.
	public int fieldsCount() 
	{
		return recordBlueprint.fieldCount();
	}

	public String getString(int pos, int field_pos) {
		try 
		{			
			Field field = recordBlueprint.getField(field_pos);			
			// Reads the field's fixed-width slot and cuts it at the first zero byte. The type code
			// is not checked, so any field can be read as text; null is returned on error.
			return readString(getStartPos(pos)+field.getOffset(), field.getLen());
		} catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only type codes 3 and 8 are written; any other code, or an exception, ends at -9999999.
	 * writeString's own codes (0, or -1 for null, or -9999) are passed back unchanged.
	 */
	public int setString(int pos, int field_pos, String val) {
		try {			
			Field field = recordBlueprint.getField(field_pos);	
			
			switch (field.getDataType())
			{					
				case 3:
				case 8:					
					return writeString(val, getStartPos(pos)+field.getOffset(), field.getLen());					
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return -9999999;
	}

	long getStartPos(int pos) {
		// The cast to long comes before the multiply so large offsets don't overflow int. With a
		// 1128-byte header and 200-byte records, position 3 starts at 1128 + 600 = 1728.
		return mHeaderLength + recordSize() * (long) pos;
	}

	// Record 의 byte stream을 읽어들인다.
	public int getRecord(int pos, byte[] bb) 
	{
		// Returns 0 when one whole record was read into bb. It returns -8001 when bb is not
		// exactly one record long, -8002 on a short read such as past end of file, and -99999 on
		// an exception, with the message kept by setErrMsg.
		try {
			if (bb.length != recordSize())
				return -8001;

			int n = 0;

			synchronized (mRaf)
			{
				mRaf.seek(getStartPos(pos));
				n = mRaf.read(bb);
			}

			if (n == recordSize())
				return 0;
			else
				return -8002;
		} catch (Exception e) {
			e.printStackTrace();

			setErrMsg(Util.getMethodName(this)+":"+e);
			return -99999;
		}
	}

	public List<Record> getMultiRecord(int pos, int count) 
	{
		try {
			// The count is cut to the records that remain, and null is returned when none do. With
			// 10000 records, pos 9998 and count 5 read 2 records.
			if (pos + count > mRecordCount)
				count = mRecordCount - pos;

			if (count < 1)
				return null;

			List<Record> records = new ArrayList<Record>();
			// One seek and one read under the lock fetch all records at once; each is then copied
			// into its own new Record.
			byte[] array_buff = new byte[recordSize() * count];
			int src_pos = 0;
			
			synchronized (mRaf)
			{
				mRaf.seek(getStartPos(pos));
				mRaf.read(array_buff);			
			}

			for (int i = 0; i < count; i++) 
			{
				Record record = new Record(recordBlueprint);

				System.arraycopy(array_buff, src_pos, record.bytes(), 0, recordSize());
				src_pos += recordSize();

				records.add(record);
			}

			return records;
		} catch (Exception e) 
		{
			e.printStackTrace();
			setErrMsg(Util.getMethodName(this)+":"+e);
			return null;
		}
	}

	// Record 에 bytestream을 기록한다.
	public int setRecord(int pos, byte[] bb) 
	{
		try {
			synchronized (mRaf)
			{
				// Returns -8000 without writing when bb is not exactly one record long, 0 after
				// the write, and -99999 on an exception.
				mRaf.seek(getStartPos(pos));
			
				if (bb.length != recordSize())
					return -8000;
			
				mRaf.write(bb);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			setErrMsg(Util.getMethodName(this)+":"+e);
			return -99999;
		}
		return 0;
	}

	/**
	 * Each typed getter and setter checks the field's type code before touching the file: 4 for
	 * int, 5 for long, 6 for float, 7 for double, 10 for a date stored as a long. It keeps the
	 * seek and the read or write together under the lock, so another thread cannot move the
	 * pointer between them.
	 */
	public int getInt(int pos, int field_pos)
	{
		try 
		{
			Field field = recordBlueprint.getField(field_pos);	
			
			if(field.getDataType() != 4) {
				throw new Exception(String.format("invalid datatype. field=%s", field));			
			}
			
			int n = 0;

			synchronized (mRaf)
			{
				mRaf.seek(getStartPos(pos) + field.getOffset());
				n = mRaf.readInt();	
				return n;
			}
		} catch (Exception e) 
		{
			// A wrong type or I/O error returns -9999999 here, while the long, float and date
			// getters return -99999.
			e.printStackTrace();
			return -9999999;
		}		
	}

	/**
	 * Returns 0 on success and -99999 on a wrong type or I/O error, as do the other typed setters.
	 */
	public int setInt(int pos, int field_pos, int val)
	{
		try 
		{			
			Field field = recordBlueprint.getField(field_pos);
			
			if(field.getDataType() != 4) {
				throw new Exception(String.format("invalid datatype. field=%s", field));			
			}
			
			synchronized (mRaf)
			{
				mRaf.seek(getStartPos(pos) + field.getOffset());
				mRaf.writeInt(val);				
			}
			
			return 0;
		} catch (Exception e) 
		{
			e.printStackTrace();
			
			return -99999;
		}		
	}

	public double getDouble(int pos, int field_pos)
	{
		try 
		{
			Field field = recordBlueprint.getField(field_pos);	
			
			if(field.getDataType() != 7) {
				throw new Exception(String.format("invalid datatype. field=%s", field));			
			}
			
			double n = 0;

			synchronized (mRaf)
			{
				mRaf.seek(getStartPos(pos) + field.getOffset());
				n = mRaf.readDouble();
				return n;
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
			return -9999999;
		}		
	}

	public int setDouble(int pos, int field_pos, double val)
	{
		try 
		{			
			Field field = recordBlueprint.getField(field_pos);
			
			if(field.getDataType() != 7) {
				throw new Exception(String.format("invalid datatype. field=%s", field));			
			}
			
			synchronized (mRaf)
			{
				mRaf.seek(getStartPos(pos) + field.getOffset());
				mRaf.writeDouble(val);				
			}		
			return 0;
		} catch (Exception e) 
		{
			e.printStackTrace();
			return -99999;
		}
		
	}
	public long getLong(int pos, int field_pos)
	{
		try 
		{
			Field field = recordBlueprint.getField(field_pos);	
			
			if(field.getDataType() != 5) {
				throw new Exception(String.format("invalid datatype. field=%s", field));			
			}
			
			long n = 0;

			synchronized (mRaf)
			{
				mRaf.seek(getStartPos(pos) + field.getOffset());
				n = mRaf.readLong();
				return n;
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
			return -99999;
		}		
	}

	public int setLong(int pos, int field_pos, long val)
	{
		try 
		{			
			Field field = recordBlueprint.getField(field_pos);
			
			if(field.getDataType() != 5) {
				throw new Exception(String.format("invalid datatype. field=%s", field));			
			}
			
			synchronized (mRaf)
			{
				mRaf.seek(getStartPos(pos) + field.getOffset());
				mRaf.writeLong(val);				
			}
			return 0;
		} catch (Exception e) 
		{
			e.printStackTrace();
			
			return -99999;
		}		
	}
	
	/**
	 * Float fields use type code 6 and a 4-byte value.
	 */
	public float getFloat(int pos, int field_pos)
	{
		try 
		{
			Field field = recordBlueprint.getField(field_pos);	
			
			if(field.getDataType() != 6) {
				throw new Exception(String.format("invalid datatype. field=%s", field));			
			}
			
			float n = 0;

			synchronized (mRaf)
			{
				mRaf.seek(getStartPos(pos) + field.getOffset());
				n = mRaf.readFloat();
				return n;
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
			return -99999;
		}		
	}

	public int setFloat(int pos, int field_pos, float val)
	{
		try 
		{			
			Field field = recordBlueprint.getField(field_pos);
			
			if(field.getDataType() != 6) {
				throw new Exception(String.format("invalid datatype. field=%s", field));			
			}
			
			synchronized (mRaf)
			{
				mRaf.seek(getStartPos(pos) + field.getOffset());
				mRaf.writeFloat(val);				
			}
			return 0;
		} catch (Exception e) 
		{
			e.printStackTrace();
			
			return -99999;
		}		
	}

	/**
	 * Dates are read as an 8-byte long; getInfoOfData formats them with the yyyyMMddHHmmss
	 * pattern.
	 */
	public long getDate(int pos, int field_pos)
	{
		try 
		{
			Field field = recordBlueprint.getField(field_pos);	
			
			if(field.getDataType() != 10) {
				throw new Exception(String.format("invalid datatype. field=%s", field));			
			}
			
			long n = 0;

			synchronized (mRaf)
			{
				mRaf.seek(getStartPos(pos) + field.getOffset());
				n = mRaf.readLong();
				return n;
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
			return -99999;
		}		
	}

	public int setDate(int pos, int field_pos, long val)
	{
		try 
		{			
			Field field = recordBlueprint.getField(field_pos);
			
			if(field.getDataType() != 10) {
				throw new Exception(String.format("invalid datatype. field=%s", field));			
			}
			
			synchronized (mRaf)
			{
				mRaf.seek(getStartPos(pos) + field.getOffset());
				mRaf.writeLong(val);				
			}
			return 0;
		} catch (Exception e) 
		{
			e.printStackTrace();
			
			return -99999;
		}		
	}

	public boolean clearRecord(int pos) 
	{
		try 
		{
			synchronized (mRaf)
			{
				// The whole slot becomes zero, so text fields read back empty and numeric fields
				// read back as zero. Before load the buffer is null and false is returned.
				mRaf.seek(getStartPos(pos));
				mRaf.write(mEmptyBuff, 0, mEmptyBuff.length);		
			}
			return true;
		} catch (Exception e) 
		{
			e.printStackTrace();

			return false;
		}
	}

	public int strlen(byte[] str, int offset, int max_len) 
	{
		// Counts bytes from offset up to the first zero or up to max_len, whichever comes first;
		// for 'a','b',0 with offset 0 and max_len 3 it returns 2. The caller must keep offset +
		// max_len within the array.
		int until = offset + max_len;

		int i = 0;

		for (i = offset; i < until; i++)
			if (str[i] == 0)
				break;

		return i - offset;
	}

	private String readString(long pos, int max) 
	{
		byte[] buff = new byte[max];

		try 
		{
			synchronized (mRaf)
			{
				mRaf.seek(pos);
				mRaf.read(buff, 0, max);
			}
			// Bytes are decoded with the platform default charset, the same one getBytes() uses in
			// writeString.
			return new String(buff, 0, strlen(buff, 0, max));
		} catch (Exception e) 
		{
			e.printStackTrace();
			return "";
		}
	}

	private int writeString(String str, long pos, int max) 
	{
		try 
		{
			// 일단 byte array로 변환리혀고 한다.
			// 버퍼를 초기화 한다.
			if (str == null)
				return -1; // 아무런 데이터가 없는 경우인가 보다.

			// The string's bytes are copied into a zero-filled buffer of exactly max bytes, so
			// longer values are cut and shorter ones padded: "abc" with max 5 writes a, b, c, 0,
			// 0. The full slot is always written, so no earlier value remains.
			byte[] dest = new byte[max];
			byte[] src = str.getBytes();

			for (int i = 0; i < src.length && i < max; i++)
				dest[i] = src[i];

			synchronized (mRaf)
			{
				mRaf.seek(pos);
				mRaf.write(dest, 0, max);				
			}

			return 0;
		} catch (Exception e) 
		{
			e.printStackTrace();
			setErrMsg("writeString fail "+e.getMessage());
			return -9999;
		}
	}

	public static void main(String[] args) 
	{
		// Builds a 20-field, 10000-record definition, then creates and loads the file. It fills
		// each field from its record and field index and prints record 50, then clears every
		// record and prints record 50 again.
		String query = "CREATE TABLE (";
		
		query+="FSTRING1 VARCHAR(20) CACHE,\n";
		query+="FSTRING2 VARCHAR(20) CACHE,\n";
		query+="FSTRING3 VARCHAR(20) CACHE,\n";
		query+="FSTRING4 VARCHAR(20) CACHE,\n";
		query+="FSTRING5 VARCHAR(20) CACHE,\n";
		query+="FINT1 INT CACHE,\n";
		query+="FINT2 INT CACHE,\n";
		query+="FINT3 INT CACHE,\n";
		query+="FINT4 INT CACHE,\n";
		query+="FINT5 INT CACHE,\n";
		query+="FLONG1 LONG CACHE,\n";
		query+="FLONG2 LONG CACHE,\n";
		query+="FLONG3 LONG CACHE,\n";
		query+="FLONG4 LONG CACHE,\n";
		query+="FLONG5 LONG CACHE,\n";
		query+="FDOUBLE1 DOUBLE CACHE,\n";
		query+="FDOUBLE2 DOUBLE CACHE,\n";
		query+="FDOUBLE3 DOUBLE CACHE,\n";
		query+="FDOUBLE4 DOUBLE CACHE,\n";
		query+="FDOUBLE5 DOUBLE CACHE\n";
		query+=")\n";
		query+="INITIAL_SIZE 10000\n";

		query+=";";
		
		
		String filename = "f:/temp/yldb/yldbfile.yldb";

		// The old file is deleted first because create refuses to overwrite.
		new File(filename).delete();

		YLDBFile p = new YLDBFile(filename);
		
		Util.log(p.create(query)+" err="+p.getErrMsg());

		// load is needed here because create closes the file.
		p.load();
		
		Util.log(p.getStructorInfo());
		
		Debug.log("start fill data... count=%s", p.recordsCount());
		
		RecordBlueprint bp = p.getRecordBlueprint();
		Field field = null;
		
		for(int i=0;i<p.recordsCount();i++)
		{
			for(int j=0;j<bp.fieldCount();j++)
			{
				field = bp.getField(j);
				
				if (8 == field.mType)
				{
					// Record i, field j gets i*10000+j, so record 50, field 3 holds 500003.
					p.setString(i, j, i*10000+j+"");
				}
				else if (4 == field.mType)
				{
					p.setInt(i, j, i*10000+j);
				}
				else if (5 == field.mType)
				{
					p.setLong(i, j, i*10000+j);
				}
				else if (7 == field.mType)
				{
					p.setDouble(i, j, i*10000+j*1.37);		
				}
			}
		}
		
		Util.log("end fill data");
		
		Util.log(p.getInfoOfData(50));
		
		Util.log("start clear data");
		for(int i=0;i<p.recordsCount();i++)
			p.clearRecord(i);
		Util.log("end clear data");
		
		Util.log(p.getInfoOfData(50));
		
		p.close();
	}

 
}
