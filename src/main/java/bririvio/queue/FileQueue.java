package bririvio.queue;

import java.io.File;
import java.io.RandomAccessFile;

import bririvio.template.ErrorMsg;
import bririvio.util.Filex;
import bririvio.util.Hex;
import bririvio.util.NetByte;
import bririvio.util.Util;

/*
 * @Title FileQueue Handler
 * @Description storing, pulling queue system for file queue
 * 
 * */
public class FileQueue extends ErrorMsg {
	/**
	 * Ring buffer of fixed-size records in one file: a header, then total rooms of size bytes
	 * each. One room always stays empty, so head == tail means empty and next(tail) == head means
	 * full.
	 */
	public final static int E_QUEUE_FULL = -100; // 큐에 남는 공간이 없음.
	public final static int E_NO_STORAGE = -101; // 큐파일이 입력되지 않았음.
	public final static int E_SYS_FAIL = -200; // 시스템 오류.
	// base directory
	String mBaseDir = "";
	// queue name which means queue filename
	String mQueueName = "";
	// 확장되는 room 의 갯수.
	int mEnlargeNum = 1000;
	// 전체 갯수.
	int mTotal = 0;
	// queue header
	int mHead = 0;
	int mTail = 0;
	int mSize = 0;
	// 파일 큐 버전정보.
	String FILE_QUEUE_VERSION = "BRIRIVIO_FILEQ1.1";
	// 파일에 저장된 값을 읽어들이기 위한 최종 파일 큐 버전정보.
	String m_version = "";

	String mQueFile = "";
	int lenFileVersion = 40;
	int lenHead = 4, lenTail = 4, lenSize = 4, lenTotal = 4;
	int lenAutoIncrement = 4;
	/**
	 * Header offsets: version 0-39, head 40, tail 44, size 48, total 52, auto-increment flag 56.
	 * Records start at lenHeader = 60.
	 */
	int posFileVersion = 0;
	int posHead = posFileVersion + lenFileVersion;
	int posTail = posHead + lenHead;
	int posSize = posTail + lenTail;
	int posTotal = posSize + lenSize;
	int posAutoIncrement = posTotal + lenTotal;
	int lenHeader = posAutoIncrement + lenAutoIncrement;

	RandomAccessFile m_raf = null;

	boolean mIsAutoIncrement = true;

	/**
	 * @Subject set environment
	 * @param basedir
	 *            base directory
	 * @param queue_name
	 *            queue name
	 * @Description makeQueueFile must complete before call init()
	 */
	public FileQueue(String basedir, String queue_name) {
		// basedir must be non-empty. One trailing '/' is dropped so the separator is not doubled,
		// e.g. "./q/" with "jobs" gives "./q" + separator + "jobs.que".
		mBaseDir = basedir;
		if (mBaseDir.charAt(mBaseDir.length() - 1) == '/')
			mBaseDir = mBaseDir.substring(0, mBaseDir.length() - 1);

		mQueueName = queue_name;
		mQueFile = mBaseDir + File.separator + mQueueName + ".que";
	}

	/**
	 * @Title setEnlargeNum
	 * @Subject set number of records added when queue is full
	 * @param n
	 *            number of records to add, ignored if not positive
	 * @return None
	 **/
	public void setEnlargeNum(int n) {
		if (n > 0)
			mEnlargeNum = n;
	}

	public String getFileName() {
		return mQueFile;
	}

	public void autoIncrement(boolean b) {
		mIsAutoIncrement = b;
	}

	/**
	 * @Title isAvailable
	 * @Subject Q is available?
	 * @return suceess | fail
	 * */
	public boolean isAvailable() {
		if (m_raf == null)
			return false;
		else
			return true;
	}

	/**
	 * @Title init
	 * @Subject read Q file information
	 * @return success | fail
	 * @Description call makeQFile,setEnlargeNum before call this method
	 **/
	public boolean init() {
		// Opens a file made by makeQueueFile and loads its header into the fields.
		boolean b_res = false;
		b_res = Filex.isFile(mQueFile);
		if (b_res == false) {
			setErrMsg("There is no que file=[" + mQueFile + "]");
			return false;
		}

		try {
			m_raf = new RandomAccessFile(mQueFile, "rw");
		} catch (Exception e) {
			setErrMsg(Util.getMethodName(this) + ">> err=["
					+ e.getMessage() + "]");
			return false;
		}

		// mHead 읽어들임.
		mHead = decodeInt(posHead);

		// decodeInt returns -999999 on a read error, so the negative checks also reject a short or
		// unreadable header.
		if (mHead < 0) {
			setErrMsg("head position=[" + mHead + "] is inavlid");
			return false;

		}

		// mTail 읽어들임.
		mTail = decodeInt(posTail);

		if (mTail < 0) {
			setErrMsg("tail position=[" + mTail + "] is inavlid");
			return false;
		}

		// mSize 읽어들임.
		mSize = decodeInt(posSize);

		// Record size is capped at 10000000 bytes, since each getData call allocates one whole
		// record.
		if (mSize < 0 || mSize > 10000000) {
			setErrMsg("record size(mSize)=[" + mSize + "] is invalid");
			return false;
		}

		// mTotal 읽어들임.
		mTotal = decodeInt(posTotal);

		if (mTotal < 0) {
			setErrMsg("total count=[" + mTotal + "] is inavlid");
			return false;
		}

		// mIsAutoIncrement 읽어들임.
		int n_res = decodeInt(posAutoIncrement);
		// The stored flag replaces whatever autoIncrement() set before init. Any positive value
		// turns growth on and zero turns it off.
		if (n_res < 0) {
			setErrMsg("auto inrement value=[" + n_res + "] is inavlid");
			return false;
		} else if (n_res > 0) {
			mIsAutoIncrement = true;
		} else {
			mIsAutoIncrement = false;
		}

		// version 을 읽는다.
		m_version = decodeString(posFileVersion, lenFileVersion);
		// 버전 앞 12자리로 m_version 을 확인한다.
		String prefix = FILE_QUEUE_VERSION.substring(0, 12);
		// Only the first 12 characters of FILE_QUEUE_VERSION are compared, so files whose version
		// has another suffix still open.
		if (m_version.startsWith(prefix) == false) {
			setErrMsg(Util.getMethodName(this) + ">> invalid file q version."
					+ " err=[" + m_version + "]");
			return false;
		}

		return true;
	}

	/**
	 * @Title encodeString
	 * @Subject put string to queue file
	 * @param str
	 *            string
	 * @param offset
	 *            put position
	 * @param strlen
	 *            written length, string is cut or zero padded to it
	 * @return True | False
	 * */
	public boolean encodeString(String str, int offset, int strlen) {
		try {
			if (str == null)
				return false;

			// 주어진 길이보다 스트링의 길이가 길면 잘라낸다.
			byte[] src = str.getBytes();
			int str_len = 0;
			// The cut is by bytes in the platform default charset, so a multi-byte character can
			// be split. Shorter input is zero-padded up to strlen.
			if (src.length > strlen)
				str_len = strlen;
			else
				str_len = src.length;

			byte[] bb = new byte[strlen];
			System.arraycopy(src, 0, bb, 0, str_len);

			m_raf.seek(offset);
			m_raf.write(bb, 0, strlen);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg(Util.getMethodName(this) + ">> err=["
					+ e.getMessage() + "]");
			return false;
		}
	}

	/**
	 * @Title decodeString
	 * @Subject get string from queue file
	 * @param offset
	 *            start offset
	 * @param max
	 *            max string length
	 * @return String | ErrorMessage
	 * */
	public String decodeString(int offset, int max) {
		byte[] buff = new byte[max];
		try {
			m_raf.seek(offset);
			m_raf.read(buff, 0, max);
			return new String(buff, 0, NetByte.strlen(buff, 0, max));
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the returned text starts with "[ERROR]", which then fails the version
			// check in init.
			return "[ERROR]" + e.getMessage();
		}
	}

	/**
	 * @Title encodeInt
	 * @Subject put integer to queue file
	 * @param num
	 *            integer
	 * @param offset
	 *            put position
	 * @return True | False
	 * */
	public boolean encodeInt(int num, int offset) {
		try {
			m_raf.seek(offset);
			m_raf.writeInt(num);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg(Util.getMethodName(this) + ">> err=["
					+ e.getMessage() + "]");
			return false;
		}
	}

	/**
	 * @Title decodeInt
	 * @Subject get integer from queue file
	 * @param offset
	 *            get position
	 * @return Integer, -999999 on error
	 * */
	public int decodeInt(int offset) {
		try {
			m_raf.seek(offset);
			return m_raf.readInt();
		} catch (Exception e) {
			e.printStackTrace();
			return -999999;
		}
	}

	public boolean setVersion(String info) {
		return encodeString(info, posFileVersion, lenFileVersion);
	}

	public String getVersion() {
		return m_version;
	}

	/* >> Queue header management */
	boolean setHead(int num) {
		mHead = num;

		return encodeInt(num, posHead);
	}

	public int getHead() {
		return mHead;
	}

	boolean setTail(int num) {
		mTail = num;

		return encodeInt(num, posTail);
	}

	public int getTail() {
		return mTail;
	}

	boolean setTotal(int num) {
		mTotal = num;

		return encodeInt(num, posTotal);
	}

	public int getTotal() {
		return mTotal;
	}

	boolean setSize(int num) {
		mSize = num;

		return encodeInt(num, posSize);
	}

	public int getSize() {
		return mSize;
	}

	/* << Queue header management */

	/**
	 * @Title makeQueFile
	 * @Subject make que file
	 * @param max_count
	 *            number of record
	 * @param record_size
	 *            record size
	 * @return sucess | false
	 * @Descripton mBaseDir and mQueueName must set before call this method
	 * */
	public boolean makeQueueFile(int max_count, int record_size) {
		// record_size must be positive. The body is written in chunks of the largest multiple of
		// record_size within 1 MiB, at least one record, e.g. 1000-byte records give 1048000-byte
		// chunks, then one record at a time for the rest.
		int remain_bytes = max_count * record_size;
		int max_bytes_of_record = Math.max(1, (1024 * 1024) / record_size) * record_size;
		byte[] bb = new byte[max_bytes_of_record];

		try {
			// make directory.
			if (Filex.makeDir(mBaseDir) < 0) {
				setErrMsg(Util.getMethodName(this) + ">> can't make directory=["
						+ mBaseDir + "]");
				return false;
			}

			// An existing file is opened in place, not truncated. Only the header and the first
			// max_count rooms are rewritten.
			m_raf = new RandomAccessFile(mQueFile, "rw");

			// set q version
			setVersion(FILE_QUEUE_VERSION);

			// set head, tail, size, total
			setHead(0);
			setTail(0);
			setSize(record_size);
			setTotal(max_count);

			// q enlarge
			if (mIsAutoIncrement) {
				encodeInt(1, posAutoIncrement);
			} else {
				encodeInt(0, posAutoIncrement);
			}

			// queue space(queue body) making
			m_raf.seek(lenHeader);

			// 1메가 정도 되니까 메가급으로 만들어 나가면 된다.
			while (remain_bytes >= max_bytes_of_record) {
				m_raf.write(bb);
				remain_bytes -= max_bytes_of_record;
			}

			// 나머지들 메가 자투리 만들기
			bb = new byte[record_size];

			while (remain_bytes >= record_size) {
				m_raf.write(bb);
				remain_bytes -= record_size;
			}

			setErrMsg("queue is created. info=[" + getHeaderInfo() + "]");
			return true;

		} catch (Exception e) {
			setErrMsg(Util.getMethodName(this) + ">> err=["
					+ e.getMessage() + "]");
			return false;

		} finally {
			// The file is always closed and m_raf cleared, so init() must follow before any push
			// or pop.
			try {
				m_raf.close();
				m_raf = null;
			} catch (Exception ign) {
			}
		}
	}

	/**
	 * @Title shrink
	 * @Subject remove empty room pointer
	 * @return sucess | false
	 * @Description Q 의 데이터의 끝과 파일 큐 사종단의 거리가 멀어서 검색시간등 관리에
	 *              문제가 있을 경우 Q 의 데이터 공간의 빈 곳을 삭제하고 새로 다시 만드는 작업을 한다.
	 *              init 이후에한다. 1000개 크기로 새 파일을 만들어 복사한다.
	 * */
	public boolean shrink() {
		return shrink(1000);
	}

	/**
	 * @Title shrink
	 * @Subject remove empty room pointer
	 * @return sucess | false
	 * @Description Q 의 데이터의 끝과 파일큐 사종단의 거리가 멀어서 검색시간등 관리에 문제가 있을경우 Q
	 *              의 데이터 공간의 빈곳을 삭제하고 새로 다시 만드는 작업을 한다.
	 * */
	public boolean shrink(int init_count) {
		// Records are copied by pop and push, so this queue is drained and the new file holds them
		// in the same order from room 0. The new queue keeps the default auto-increment, so
		// init_count only sets its starting room count.
		try {
			// FileQueue 를 하나 만들어 동일한 레코드 사이즈로 만들고 모든 자료를 복사한다.
			FileQueue fq = new FileQueue(mBaseDir, mQueueName + "-shrink");

			// make queue file
			if (fq.makeQueueFile(init_count, getSize()) == false) {
				setErrMsg(fq.getErrMsg());
				fq.close();
				return false;
			}

			// get information of q file again
			if (fq.init() == false) {
				setErrMsg(fq.getErrMsg());
				fq.close();
				return false;
			}

			int n_res = 0;
			byte[] buff = null;
			while (true) {
				if ((buff = pop()) == null)
					break;
				n_res = fq.push(buff);
				if (n_res < 0) {
					setErrMsg(fq.getErrMsg());
					return false;
				}
			}

			fq.close();
			close();

			// The old file is kept as .tmp until the new one has been reopened, then deleted.
			Filex.moveFile(getFileName(), getFileName() + ".tmp");
			Filex.moveFile(fq.getFileName(), getFileName());

			if (init() == false) {
				setErrMsg(fq.getErrMsg());
				fq.close();
				return false;
			}

			Filex.delete(getFileName() + ".tmp");

		} catch (Exception e) {
			setErrMsg(Util.getMethodName(this) + ">> err=["
					+ e.getMessage() + "]");
			return false;
		}

		return true;
	}

	// File Queue Version 1.1 ================================================== >>

	/**
	 * @Title setData
	 * @Subject put data to record
	 * @param pos
	 *            position
	 * @param buff
	 *            data
	 * @return sucess | false
	 * */
	boolean setData(int pos, byte[] buff) {
		if (buff == null)
			return false;

		// Only whole records are accepted: buff must be exactly mSize bytes.
		if (buff.length != mSize) {
			setErrMsg(Util.getMethodName(this)
					+ ">> buff length is not valid. buff len=["
					+ buff.length + "] record len=[" + mSize + "]");
			return false;
		}

		try {
			m_raf.seek(getPos(pos));
			m_raf.write(buff, 0, mSize);
		} catch (Exception e) {
			setErrMsg(Util.getMethodName(this) + ">> err=["
					+ e.getMessage() + "]");
			return false;
		}

		return true;
	}

	/**
	 * @Title getData
	 * @Subject get data from record
	 * @param pos
	 *            position
	 * @return return byte | null
	 * */
	byte[] getData(int pos) {
		byte[] bb = new byte[mSize];

		// get size byte in pos. if fail return null
		boolean b_res = getData(pos, bb);
		if (b_res == true)
			return bb;
		else
			return null;
	}

	/**
	 * @Tile getData
	 * @Subject get data from record
	 * @param pos
	 *            position
	 * @param bb
	 *            byte
	 * @return sucess | false
	 * */
	boolean getData(int pos, byte[] bb) {
		try {
			m_raf.seek(getPos(pos));
			m_raf.read(bb, 0, mSize);
			return true;

		} catch (Exception e) {
			setErrMsg(Util.getMethodName(this) + ">> err=["
					+ e.getMessage() + "]");

			return false;
		}
	}

	/**
	 * @Title getPos
	 * @Subject get position from record
	 * @param pos
	 * @return real position
	 * */
	int getPos(int pos) {
		// Example: with the 60-byte header and 512-byte records, room 3 starts at 60 + 3 * 512 =
		// 1596.
		return lenHeader + pos * mSize;
	}

	/**
	 * @Title next
	 * @Subject get next index
	 * @param pos
	 * @return next index
	 * */
	int next(int pos) {
		// Wraps to 0 after the last room, e.g. with total 10, next(9) = 0. mTotal must be nonzero,
		// which isPushable checks first.
		return (pos + 1) % mTotal;
	}

	/**
	 * @Title isPushable
	 * @Subject check put ready status
	 * @return E_NO_STORAGE, E_QUEUE_FULL, enlarge() result, success
	 * */
	int isPushable() {
		// queue 에 빈 공간이 없고 자동 확장기능이 없을 경우만 E_QUEUE_FULL 을 반환하고 빈공간이 있으면 0을,
		// 자동확장기능일 경우 enlarge() 결과를 반환한다.
		if (getTotal() <= 0) {
			setErrMsg(Util.getMethodName(this) + ">> err=[no storage]");
			return E_NO_STORAGE;

		} else if (next(getTail()) == getHead()) {

			if (mIsAutoIncrement)
				return enlarge();
			else
				return E_QUEUE_FULL;
		}

		return 0;
	}

	/**
	 * @Title pushString
	 * @Subject push string to q
	 * @param str
	 *            string value
	 * @return success or fail code
	 * */
	public int pushString(String str) {
		// The buffer is exactly one record long, so it passes the length check in setData.
		byte[] buff = new byte[getSize()];

		NetByte.encodeString(str, buff, 0, getSize());

		return push(buff);
	}

	/**
	 * @Title popString
	 * @Subject pop string from q
	 * @return string | null
	 * */
	public String popString() {
		byte[] buff = null;

		buff = pop();

		if (buff == null)
			return null;

		return NetByte.decodeString(buff, 0, getSize());
	}

	/**
	 * @Title push
	 * @Subject push data to q
	 * @return success or fail code
	 * */
	public int push(byte[] bb) {
		// q 가 가득찬 경우처리
		//
		// returnValue = 0 빈공간이 있거나 자동확장기능이 있을때.
		// returnValue = -100 빈공간이 없음.
		// returnValue = -101 큐 데이터가 없음.
		// returnValue = -200 시스탬적인 에러.

		int n_res = isPushable();
		if (n_res < 0) {
			return n_res;
		}

		// push
		if (setData(getTail(), bb) == true) {
			// Tail advances only after the record is written, so a failed write leaves head and
			// tail unchanged.
			setTail(next(getTail()));
			return 0;

		} else {
			return E_SYS_FAIL;
		}
	}

	/**
	 * @Title pop
	 * @Subject pop data from q
	 * @return success or null
	 * */
	public byte[] pop() {
		byte[] bb = null;

		// null is returned both when the queue is empty and when the read fails.
		if (getHead() == getTail())
			return null;

		bb = getData(getHead());

		if (bb == null)
			return null;
		else {
			setHead(next(getHead()));
			return bb;
		}
	}

	/**
	 * @Title pop
	 * @Subject pop data from q
	 * @return success or fail
	 * */
	public boolean pop(byte[] bb) {
		if (getHead() == getTail())
			return false;

		if (getData(getHead(), bb) == true) {
			setHead(next(getHead()));
			return true;

		} else
			return false;
	}

	/**
	 * @Title enlarge
	 * @Subject enlarge q
	 * @return 0 or E_SYS_FAIL
	 * */
	int enlarge() {
		// Zero-fills the new rooms from the old end before total is raised, so every index under
		// the new total lies inside the file. A wrapped queue moves the rooms from head to the old
		// end up to the new end, so FIFO order is kept.
		byte[] bb = new byte[mSize];

		int old_total = getTotal();
		int next_total = old_total + mEnlargeNum;

		for (int i = old_total; i < next_total; i++) {
			setData(i, bb);
		}

		for (int i = old_total - 1; getHead() > 0 && i >= getHead(); i--)
			if (setData(i + mEnlargeNum, getData(i)) == false)
				return E_SYS_FAIL;

		if (setTotal(next_total) == false)
			return E_SYS_FAIL;

		if (getHead() > 0 && setHead(getHead() + mEnlargeNum) == false)
			return E_SYS_FAIL;

		return 0;
	}

	public String getHeaderInfo() {
		if (m_raf == null)
			return "queue file is not open.";

		return "verion=[" + getVersion() + "]"
				+ " head=[" + getHead() + "]"
				+ " tail=[" + getTail() + "]"
				+ " count=[" + count() + "]"
				+ " size=[" + mSize + "]"
				+ " total=[" + getTotal() + "]";
	}

	public String getArrayInfo() {
		// Reads the whole file into memory. The hex string covers only the record area after the
		// header.
		byte[] bb = new byte[lenHeader + mSize * mTotal];

		try {

			m_raf.seek(0);
			m_raf.read(bb);

			return Hex.getHexStr(bb, lenHeader, mSize * mTotal);
		} catch (Exception e) {
			return "error";
		}

	}

	// File Queue Version 1.1 ================================================== <<

	/**
	 * @Title count
	 * @Subject get count of stored data
	 * @return stored count
	 * */
	public int count() {
		// Example: total 10, head 7, tail 2 gives 10 - 7 + 2 = 5 records.
		if (mHead <= mTail)
			return mTail - mHead;
		else
			return mTotal - mHead + mTail;
	}

	/**
	 * @Title close
	 * @Subject close q
	 * @return None
	 * */
	public void close() {
		// Errors are ignored, including a call on a file that was never opened.
		try {
			m_raf.close();
		} catch (Exception ign) {
		}

	}

	public static void main(String[] args) {
		int len = 512;
		byte[] b1 = new byte[len];

		String dir = "./sample";
		String filename = "kk";

		FileQueue fq = new FileQueue(dir, filename);
		fq.setEnlargeNum(100);

		if (fq.init() == false) {
			System.out.println(fq.getErrMsg());
			return;
		}

		Util.log(fq.getHeaderInfo());

		for (int i = 0; i < 10000; i++) {
			fq.push(b1);
		}

		Util.log(fq.getHeaderInfo());

		while (true) {

			if (fq.pop() == null)
				break;

		}

		Util.log(fq.getHeaderInfo());

		if (fq.shrink(100) == false) {
			Util.llog(fq.getErrMsg());
			return;
		}

		Util.log(fq.getHeaderInfo());

		for (int i = 0; i < 10000; i++) {
			fq.push(b1);
		}

		fq.close();

		System.out.println(fq.count());
	}

}
