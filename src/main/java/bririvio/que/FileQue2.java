package bririvio.que;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

import bririvio.template.ErrorMsg;
import bririvio.util.Debug;
import bririvio.util.Filex;
import bririvio.util.NetByte;
import bririvio.util.Util;

/**
 * <pre>
 * 파일기반 큐
 * </pre>
 */
public class FileQue2 extends ErrorMsg {

	public static final int E_QUEUE_FULL = -100;
	public static final int E_NO_STORAGE = -101;
	public static final int E_SYS_FAIL = -200;

	FileQue2Info queInfo = new FileQue2Info();

	String baseDir = null;
	String queName = null;
	String queFile = null;
	/**
	 * head == tail means empty. One slot is always left unused, so the queue is full when
	 * next(tail) == head and holds at most totalCount - 1 records.
	 */
	int head = 0, tail = 0; // 머리/꼬리 index
	int recordSize = -1;

	ArrayList<RandomAccessFile> rafs = new ArrayList<RandomAccessFile>(); // 단일 파일
	// 큐일 때는
	// 하나만
	// 담긴다.
	RandomAccessFile rafMain = null;

	// 해더영역의 구조
	public static final String FILE_QUEUE_VERSION = "BRIRIVIO_FILEQ1.3";
	/**
	 * Header layout offsets are version 0, head 40, tail 44, totalCount 48, recordSize 52,
	 * enlargeCount 56, maxQueSize 60 and extra area 64, so the header is 64 + 2048 = 2112 bytes.
	 */
	int len01FileQueueVersion = 40; // 40
	int len02Head = 4; // 4
	int len03Tail = 4; // 4
	int len04TotalCount = 4; // 4
	int len05RecordSize = 4; // 4
	int len06enlargeCount = 4; // 4
	int len07MaxQueSize = 4; // 4
	int len08ExtraInfo = 2048; // 확장스키마
	int pos01FileQueueVersion = 0;
	int pos02Head = pos01FileQueueVersion + len01FileQueueVersion;
	int pos03Tail = pos02Head + len02Head;
	int pos04TotalCount = pos03Tail + len03Tail;
	int pos05RecordSize = pos04TotalCount + len04TotalCount;
	int pos06enlargeCount = pos05RecordSize + len05RecordSize;
	int pos07MaxQueSize = pos06enlargeCount + len06enlargeCount;
	int pos08ExtraInfo = pos07MaxQueSize + len07MaxQueSize;
	boolean mIsAutoIncrement = true; // 초기에는 true이다.

	long lastPopTime = 0;// 마지막으로 pop한 시간 millis
	long lastPushTime = 0;// 마지막으로 push한 시간 millis
	long lastShrinkCheckTime = 0; // shrink 체크시간

	long shrinkPeriodMillis = 1000 * 60 * 60; // 60분마다 한번씩 shrink 체크
	float shrinkRatio = 0.3f; // 30% 이하이면 shrink

	byte[] writeBuffer = null;

	/**
	 * 생성자. 초기화 한다.
	 * 
	 * @param basedir
	 *            큐파일이 생성될 base dir
	 * @param queue_name
	 *            큐의 이름
	 * @param record_size
	 *            큐의 record size
	 */
	public FileQue2(String basedir, String queue_name, int record_size) {
		// On failure the error is only printed, and baseDir and queFile stay null.
		try {
			queName = queue_name; 
			baseDir =  new File(basedir).getCanonicalPath(); 
			queFile = new File(baseDir + "/" + queName + ".que").getCanonicalPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This record size is used only when a new file is created; launch2FileSystem replaces it
		// with the value stored in the header.
		recordSize = record_size;
		queInfo.setRecordSize(record_size);
		// Each setter calls prepare(), which recomputes maxCount from the 2112-byte header length.
		queInfo.setHeaderLen(pos08ExtraInfo + len08ExtraInfo);
	}

	public int getRecordSize() {
		return recordSize;
	}

	/**
	 * <pre>
	 * 현재큐에 담겨 있는양이 maxCount의 30% 이하라면, 큐를 shrink 한다.
	 * </pre>
	 */
	void tryShrink() {
		// 지정시간 이전에 shrink하면 다시 안한다.
		if (System.currentTimeMillis() - lastShrinkCheckTime < shrinkPeriodMillis)
			return;

		// 단일큐일 때는 안한다.
		if (rafs.size() < 2)
			return;

		// count() is compared with the capacity of a single file. With a 10 MiB file and 1024-byte
		// records, maxCount is 10237, so a shrink runs only at 3071 records or fewer.
		if (count() > queInfo.maxCount) // 현재 적재건수가 max보다 크면 안한다.
			return;

		if ((float) count() / queInfo.maxCount > this.shrinkRatio) {
			return;
		}

		// shrink 한다. enlargeCount 크기로 줄인다.
		boolean b_res = shrink(queInfo.getEnlargeCount());
		if (!b_res)
			return;

		// The timer advances only after a successful shrink, so a failed attempt is retried on the
		// next pop.
		lastShrinkCheckTime = System.currentTimeMillis();
	}

	/**
	 * shrink 를 체크할 시간 millis를 설정한다.
	 * 
	 * @param l
	 */
	public void setShrinkPeriodMillis(long l) {
		shrinkPeriodMillis = l;
	}

	/**
	 * 확장할 크기를 설정한다.
	 * 
	 * @param count_to_enlarge
	 *            확장할 크기.
	 */
	public void setEnlargeCount(int count_to_enlarge) {

		// The value is kept in memory even before launch, so makeQueueFile uses it for a new file.
		// For an existing file, launch overwrites it from the header.
		queInfo.setEnlargeCount(count_to_enlarge);

		if (rafMain == null) {
			Debug.log("this function must be called after launchFileSystem() is success");
			return;
		}

		synchronized (this) {
			try {
				rafMain.seek(pos06enlargeCount);
				rafMain.writeInt(queInfo.getEnlargeCount());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	} // setEnlargeCount

	/**
	 * 큐파일의 최대size를 설정한다. default는 300M 이다.
	 * 
	 * @param max_que_file_size
	 */
	public void setMaxQueFileSize(int max_que_file_size) {
		// Before launch this only affects a file that is about to be created; an existing file's
		// header value wins.
		queInfo.setMaxFileQueSize(max_que_file_size);

		if (rafMain == null) {
			Debug.log("this function must be called after launchFileSystem() is success");
			return;
		}

		synchronized (this) {
			try {
				rafMain.seek(pos07MaxQueSize);
				rafMain.writeInt(queInfo.getMaxFileQueSize());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}// setMaxQueFileSize

	/**
	 * 마지막 POP 시간
	 * 
	 * @param t
	 */
	public void setLastPopTime(long t) {
		lastPopTime = t;
	}

	/**
	 * 마지막 PUSH 시간
	 * 
	 * @param t
	 */
	public void setLastPushTime(long t) {
		lastPushTime = t;
	}

	public long getLastPopTime() {
		return lastPopTime;
	}

	public long getLastPushTime() {
		return lastPushTime;
	}

	public String getQueName() {
		return queName;
	}

	public String getFileName() {
		return queFile;
	}

	/**
	 * 기타정보를 쓴다.
	 * 
	 * @return 0:success, -1:fail
	 */
	public int writeExtraArea(String extra_data) {
		synchronized (this) {
			try {
				// The whole fixed-size area is rewritten from a fresh zeroed buffer, so a shorter
				// value leaves no old bytes behind.
				byte[] buff = new byte[len08ExtraInfo];
				NetByte.encodeString(extra_data, buff, 0, buff.length);
				rafMain.seek(pos08ExtraInfo);
				rafMain.write(buff);
				return 0;
			} catch (Exception e) {
				setErrMsg("can' write. err=%s", new Object[] { e.getMessage() });
				return -1;
			}
		}
	}// writeExtraArea

	/**
	 * 기타정보를 읽는다.
	 * 
	 * @return 읽은 기타정보 스키마. or null
	 */
	public String readExtraArea() {
		synchronized (this) {
			try {
				byte[] buff = new byte[len08ExtraInfo];
				// Before launch, rafMain is null, and the exception path returns null.
				rafMain.seek(pos08ExtraInfo);
				rafMain.read(buff);
				return NetByte.decodeString(buff, 0, buff.length);
			} catch (Exception e) {
				setErrMsg("can' write. err=%s", new Object[] { e.getMessage() });
				return null;
			}
		}
	}// readExtraArea

	/**
	 * 큐 파일이 열려 있는지 확인한다.
	 * 
	 * @return true : 열려 있음, false : 없음
	 */
	public boolean isAvailable() {
		if (rafs.size() < 1)
			return false;
		return true;
	}// isAvailable

	/**
	 * 파일시스템을 구동한다. 파일이 있다면 읽어서 초기설정하고, 없다면 해더를 설정해준다.
	 * 
	 * @return true : success, false : fail
	 */
	public boolean launch2FileSystem() {
		synchronized (this) {
			return _launch2FileSystem();
		}
	}

	/**
	 * The file is created if absent and then its header is read. Header values override everything
	 * passed to the constructor.
	 */
	boolean _launch2FileSystem() {

		boolean b_res = false;

		b_res = Filex.isFile(getFileName());
		if (!b_res) {
			b_res = makeQueueFile();
			if (!b_res)
				return false;
		}

		// 큐를 읽어야 한다.
		try {
			byte[] buffer = new byte[queInfo.getHeaderLen()];
			RandomAccessFile raf = new RandomAccessFile(getFileName(), "rw");
			raf.read(buffer);

			queInfo.setVersion(NetByte.decodeString(buffer, pos01FileQueueVersion, len01FileQueueVersion));
			head = NetByte.decodeInt(buffer, pos02Head);
			tail = NetByte.decodeInt(buffer, pos03Tail);
			queInfo.setTotalCount(NetByte.decodeInt(buffer, pos04TotalCount));
			queInfo.setRecordSize(NetByte.decodeInt(buffer, pos05RecordSize));
			queInfo.setEnlargeCount(NetByte.decodeInt(buffer, pos06enlargeCount));
			queInfo.setMaxFileQueSize(NetByte.decodeInt(buffer, pos07MaxQueSize));

			recordSize = queInfo.getRecordSize();

			// The header handle is closed before reloadFileQues reopens file 0.
			raf.close();

			// 큐파일들을 로딩한다.
			if (reloadFileQues(queInfo.getTotalFileQueCount()) < 0)
				return false;

			return true;
		} catch (Exception e) {
			setErrMsg("can't push. err=%s", new Object[] { e.getMessage() });
			return false;
		}
	}// launch2FileSystem

	/**
	 * 주어진 파일큐 index 에 해당하는 파일명을 리턴한다. 인덱스가 0 이면 대표 큐파일을 사용하라.
	 * 
	 * @param i
	 *            큐파일 인덱스
	 * @return 파일명
	 */
	String getFileName(int i) {
		// For queue "kk" the files are kk.que, kk.1.que, kk.2.que and so on.
		if (i == 0)
			return getFileName();

		return baseDir + "/" + getQueName() + "." + i + ".que";
	}// getFileName

	/**
	 * 주어진 총큐파일수 만큼 load 해서 rafs에 담는다. 없다면 만들어준다. 리로딩 하기 전에 파일큐는 닫아야 한다.
	 * 
	 * @param fileque_count
	 *            큐파일수
	 * @return 0, or -1 when a file can't be made or opened
	 */
	int reloadFileQues(int fileque_count) {
		try {
			// All handles are closed first so that rafs holds exactly fileque_count handles in
			// index order; rafs.get(i) must be file i.
			close(); // 모두다 닫는다.
			for (int i = 0; i < fileque_count; i++) {

				String file = getFileName(i);
				if (!Filex.isFile(file)) { // 없으면 만들어준다.
					RandomAccessFile raf = new RandomAccessFile(file, "rw");
					// Secondary files get a zeroed header of headerLen bytes so record offsets
					// (headerLen + slot * recordSize) are the same in every file. Their header
					// fields are never read.
					byte[] buff = new byte[queInfo.getHeaderLen()];
					raf.write(buff);
					raf.close();
				}

				rafs.add(new RandomAccessFile(file, "rw"));
			}
			// Only file 0 carries the maintained header.
			rafMain = rafs.get(0);

		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg("can't open. err=%s", new Object[] { e.getMessage() });
			return -1;
		}
		return 0;
	}// reloadFileQues

	/**
	 * 문자열을 raf 에 쓴다. (header쓸 때 사용한다.)
	 * 
	 * @param raf
	 * @param str
	 * @param offset
	 * @param max_len
	 * @return true : success, false : fail
	 */
	boolean encodeString(RandomAccessFile raf, String str, int offset, int max_len) {
		try {
			if (str == null)
				return false;
			// The zero-filled buffer of max_len bytes overwrites the whole field.
			byte[] bb = new byte[max_len];
			NetByte.encodeString(str, bb, 0, max_len);
			raf.seek(offset);
			raf.write(bb, 0, max_len);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg("can't encode err=%s", new Object[] { e.getMessage() });
			return false;
		}
	}// encodeString

	/**
	 * 문자열을 읽어온다. (header 읽을 때 사용한다)
	 * 
	 * @param raf
	 * @param offset
	 * @param max
	 * @return 읽은 문자열
	 */
	String decodeString(RandomAccessFile raf, int offset, int max) {
		byte[] buff = new byte[max];

		try {
			raf.seek(offset);
			raf.read(buff, 0, max);
			String str = new String(buff, 0, NetByte.strlen(buff, 0, max));
			return str;
		} catch (Exception e) {
			e.printStackTrace();
			// Returns marker text instead of null on error.
			return "[ERROR]" + e.getMessage();
		}
	}// decodeString

	boolean encodeInt(RandomAccessFile raf, int num, int offset) {
		try {
			raf.seek(offset);
			raf.writeInt(num);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg("can't write int. e=%s", e);
			return false;
		}
	}// encodeInt

	int decodeInt(RandomAccessFile raf, int offset) {
		try {
			raf.seek(offset);
			return raf.readInt();
		} catch (Exception e) {
			e.printStackTrace();
			// Returns -999999 on error.
			return -999999;
		}
	}

	boolean setVersion(String info) {
		return encodeString(rafMain, info, pos01FileQueueVersion, len01FileQueueVersion);
	}

	String getVersion() {
		return queInfo.getVersion();
	}

	/**
	 * The in-memory value changes even if the file write fails.
	 */
	boolean setHead(int num) {
		head = num;
		return encodeInt(rafMain, num, pos02Head);
	}

	int getHead() {
		return head;
	}

	boolean setTail(int num) {
		tail = num;
		return encodeInt(rafMain, num, pos03Tail);
	}

	int getTail() {
		return tail;
	}

	boolean setTotal(int num) {
		queInfo.setTotalCount(num);
		return encodeInt(rafMain, num, pos04TotalCount);
	}

	/**
	 * 큐 파일을 만든다. enlarge 크기 만큼 기본 사이즈로 해준다.
	 * 
	 * @return true : success, false : fail
	 */
	boolean makeQueueFile() {

		RandomAccessFile raf = null;
		try {

			// 큐파일을 만든다.
			if (recordSize < 0)
				throw new Exception("RecordSize is negative!!");

			// With the defaults this is 5000 * 1024 = 5,120,000 bytes.
			int remain_bytes = queInfo.enlargeCount * recordSize; // 입력해야하는
			// byte수
			byte[] mega_buff = new byte[1024 * 1024];
			byte[] record = new byte[recordSize];

			// 디렉토리를 만들어주면서, 존재유무도 확인한다.
			if (Filex.makeDir(baseDir) < 0) {
				setErrMsg("can't make dir=%s", new Object[] { baseDir });
				return false; // 실패
			}

			// 처음에 큐파일크기보다 크게 만들 때 에러내준다.
			if (queInfo.getHeaderLen() + remain_bytes > queInfo.getMaxFileQueSize()) {
				// The header plus the initial records must fit in one file: 2112 + 5,120,000 fits
				// the 300 MiB default.
				Debug.log("initial que file size=%s too small. more than %s", queInfo.getMaxFileQueSize(),
						queInfo.getHeaderLen() + remain_bytes);
				return false;
			}

			raf = new RandomAccessFile(getFileName(), "rw");

			// 해더의 기본내용은 만들어 넣어둔다.
			byte[] buffer = new byte[queInfo.getHeaderLen()];
			NetByte.encodeString(FILE_QUEUE_VERSION, buffer, pos01FileQueueVersion, len01FileQueueVersion);
			NetByte.encodeInt(0, buffer, pos02Head);
			NetByte.encodeInt(0, buffer, pos03Tail);
			// A new file starts empty (head = tail = 0) with enlargeCount slots.
			NetByte.encodeInt(queInfo.enlargeCount, buffer, pos04TotalCount);
			NetByte.encodeInt(recordSize, buffer, pos05RecordSize);
			NetByte.encodeInt(queInfo.enlargeCount, buffer, pos06enlargeCount);
			NetByte.encodeInt(queInfo.maxFileQueSize, buffer, pos07MaxQueSize);
			raf.write(buffer);

			// record 기본 내용을 넣는다. enlarge 건수만큼 넣는다.
			while (remain_bytes > 0) {
				// While 1 MiB or more remains, whole MiB chunks are written, then record-sized
				// pieces. For 5,120,000 bytes that is 4 chunks (4,194,304) and then 904 records.
				if (remain_bytes >= mega_buff.length) {
					raf.write(mega_buff);
					remain_bytes -= mega_buff.length;
				} else {
					raf.write(record);
					remain_bytes -= record.length;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg("can't make fileque. err=%s", new Object[] { e.getMessage() });
			return false;
		} finally {
			try {
				raf.close();
			} catch (Exception e) {
			}
			// This closes rafs, not raf. The file is reopened by launch through reloadFileQues.
			close();
		}
		return true; // 성공
	}// makeQueueFile

	/**
	 * <pre>
	 * 큐를 축소한다.
	 * </pre>
	 * 
	 * @param count
	 *            초기화 크기
	 * @return true : success, false : fail
	 */
	public boolean shrink(int count) {
		synchronized (this) {
			return _shrink(count);
		}
	}

	boolean _shrink(int init_count) {

		try {

			// 0. shrink 용 FileQue를 하나 만든다. (이름=queName + ("-shrink"), init한다.
			FileQue2 fq = new FileQue2(baseDir, getQueName() + "-shrink", recordSize);

			// 1. 초기화 크기를 설정한다. 새 파일은 init_count 개의 slot 으로 만들어진다.
			fq.queInfo.setEnlargeCount(init_count); // enlarge 크기를 조절한다.

			// 1.1 shrink용 큐 사이즈를 설정한다.
			fq.queInfo.setMaxFileQueSize(queInfo.maxFileQueSize);

			// An existing file with the shrink name is loaded as it is.
			if (!fq.launch2FileSystem()) {
				setErrMsg(fq.getErrMsg());
				fq.close();
				return false;
			}
			fq.writeExtraArea(readExtraArea()); // 기타정보를 shrink 큐로 옮긴다.

			// 2. 기존큐에서 pop해서 shrink 큐에 push한다.
			byte[] buff = new byte[recordSize];
			int n_res = 0;
			int head = getHead();
			while (true) {
				// check_shrink is false so draining does not re-enter tryShrink.
				n_res = _pop(buff, false); // 꺼내온다.
				if (n_res <= 0)
					break; // 더이상 없으면 나간다.

				// Records are pushed in pop order, so FIFO order carries over.
				n_res = fq.push(buff); // shrink에 넣는다.
				if (n_res < 0) {
					setErrMsg(fq.getErrMsg());
					// popped records still sit in their slots, so the head goes back and the
					// shrink queue is dropped.
					setHead(head);
					fq.close();
					for (int i = 0; i < fq.queInfo.getTotalFileQueCount(); i++)
						Filex.delete(fq.getFileName(i));
					return false;
				}
			}// while

			// 3. shrink 로 만들어진 파일을 기존 파일에 덮어쓴다.
			fq.close(); // 닫는다.
			// The close must happen before deleting. The file count for the delete loop comes from
			// queInfo, which close() does not reset.
			close(); // 기존 큐를 닫는다.

			// 4. que파일을 옮긴다.
			for (int i = 0; i < queInfo.getTotalFileQueCount(); i++)
				Filex.delete(getFileName(i)); // 기존 큐파일들을 모두 지운다.
			for (int i = 0; i < fq.queInfo.getTotalFileQueCount(); i++)
				Filex.moveFile(fq.getFileName(i), getFileName(i)); // shrink 큐파일을
			// 원래위치로 옮긴다. (move)

			// 5. 파일시스템을 재가동한다.
			if (!launch2FileSystem()) {
				// The relaunch reads head, tail and totalCount from the moved header.
				setErrMsg(fq.getErrMsg());
				fq.close();
				return false;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg(Util.getMethodName(this) + ">> err=[" + e.getMessage() + "]");
			return false;
		}
	}// shrink

	/**
	 * buff 를 que file handler raf에 쓴다. pos는 que내부위치
	 * 
	 * @param pos
	 *            que내부위치
	 * @param buff
	 *            쓸 데이터
	 * @return 1:success, -1:fail, -2:record size 에러
	 */
	int writeData(int pos, byte[] buff) {
		// buff must be exactly recordSize bytes long.
		if (buff == null)
			return -1;
		if (buff.length != recordSize) {
			setErrMsg(String.format("record size error. (%d/%d)", buff.length, recordSize));
			return -2;
		}

		FileQue2Position position = null;
		try {
			position = queInfo.getPosition(pos);
			RandomAccessFile raf = rafs.get(position.getFileQueIndex());

			raf.seek(position.getOffset());
			raf.write(buff, 0, recordSize);
			return 1;

		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg("can't write. err=%s", e);
			return -1;
		}
	}// writeData

	/**
	 * 큐 데이터를 읽어온다
	 * 
	 * @param pos
	 *            큐 위치
	 * @return null or 읽을 데이터
	 */
	byte[] readData(int pos) {
		byte[] bb = new byte[recordSize];
		int n_res = readData(pos, bb);
		// RandomAccessFile.read returns -1 at end of file, so this also returns null when the slot
		// lies past the file end.
		if (n_res >= 0) {
			return bb;
		}
		return null;
	}

	/**
	 * 큐 데이터를 읽어온다
	 * 
	 * @param pos
	 *            큐위치
	 * @param bb
	 *            큐를 읽을 버퍼
	 * @return -1:fail, 그외: success
	 */
	int readData(int pos, byte[] bb) {

		try {
			FileQue2Position position = queInfo.getPosition(pos);
			RandomAccessFile raf = rafs.get(position.getFileQueIndex());
			raf.seek(position.getOffset());
			return raf.read(bb, 0, recordSize);
		} catch (Exception e) {
			setErrMsg(Util.getMethodName(this) + ">> err=[" + e.getMessage() + "]");
			return -1;
		}
	}// readData

	/**
	 * 다음위치
	 * 
	 * @param pos
	 * @return
	 */
	int next(int pos) {
		// totalCount must be greater than 0; isPushable checks this before calling next.
		return (pos + 1) % queInfo.getTotalCount();
	}

	/**
	 * 큐 쌓을 수 있는지
	 * 
	 * @return 0:success, 그외 : fail => -101 : no storage, 그외 : 확장 오류
	 */
	int isPushable() {
		if (queInfo.getTotalCount() <= 0) {
			setErrMsg(Util.getMethodName(this) + ">> err=[no storage]");
			return E_NO_STORAGE;
		}

		// This fails when the next slot is head, because one slot stays free.
		if (next(getTail()) != getHead())
			return 0; // 넣을 수 있다.

		// 여기까지 왔다면 큐가 가득 차 있다. 확장한다.
		return enlarge();
	}

	/**
	 * 큐를 스트링으로 넣는다.
	 * 
	 * @param str
	 *            넣을 문자열
	 * @return push 결과
	 */
	public int pushString(String str) {
		synchronized (this) {
			// The buffer is reused across calls and touched only under this lock.
			if (writeBuffer == null)
				writeBuffer = new byte[recordSize];
			NetByte.encodeString(str, writeBuffer, 0, recordSize);
			return push(writeBuffer); // 한번 감싸줬다.
		}
	}

	/**
	 * 큐에서 스트링을 꺼낸다.
	 * 
	 * @return
	 */
	public String popString() {
		byte[] buff = new byte[recordSize];
		pop(buff); // 한번 감싸줬다.
		return NetByte.decodeString(buff, 0, recordSize);
	}

	/**
	 * 큐를 쌓는다.
	 * 
	 * @param bb
	 *            쌓을 데이터
	 * @return 1 : success, 음수 : fail
	 */
	public synchronized int push(byte[] bb) {
		// The push time is recorded even if the push then fails.
		setLastPushTime(System.currentTimeMillis());

		// 큐에 추가할 수 있는지 살펴본다.
		int n_res = isPushable();
		if (n_res < 0)
			return n_res; // 에러내준다.

		// 저장한다.
		n_res = writeData(getTail(), bb);
		if (n_res < 0)
			return n_res; // 에러내준다.

		// tail 을 옮긴다.
		setTail(next(getTail()));
		return 1;
	}

	/***
	 * 큐를 <b>꺼냄</b>
	 * 
	 * @param bb
	 *            꺼낸 데이터를 저장할 변수
	 * @return
	 *         <p>
	 *         <b>1</b>: success, <b>0</b>: 빔, 음수: fail
	 *         </p>
	 * 
	 */
	public int pop(byte[] bb) {
		return _pop(bb, true);
	}

	int _pop(byte[] bb, boolean check_shrink) {

		synchronized (this) {
			setLastPopTime(System.currentTimeMillis());

			// The shrink check runs before the empty check, so it can run even when pop returns 0.
			if (check_shrink)
				tryShrink(); // shrink여부 판단한다.

			// 비었는지 여부 검사
			if (getHead() == getTail())
				return 0; // 빔

			// 값을 읽어서 내보낸다.
			int n_res = readData(getHead(), bb);
			if (n_res < 0)
				return n_res; // 에러내준다.

			// head 를 옮긴다.
			setHead(next(getHead()));
			return 1;
		}

	}

	/**
	 * <pre>
	 * 큐의 크기를 확장한다
	 * enlargeCount 만큼 확장한다.
	 * </pre>
	 * 
	 * @return 0 : success, -200:파일시스템오류, 그외 : 기타오류
	 */
	int enlarge() {
		byte[] bb = new byte[recordSize];
		// For example, 5000 + 5000 gives 10000 slots.
		int next_total = queInfo.getTotalCount() + queInfo.getEnlargeCount(); // 확장할
		// 크기
		int n_res = 0;

		// Files are reloaded before the new slots are filled, because slots past the old capacity
		// may map to a file index not yet in rafs.
		int next_fileque_count = queInfo.calculateNumberOfQueueFileToUse(next_total);
		if (next_fileque_count != queInfo.getTotalFileQueCount()) { // 큐파일 개수가
			// 바뀌니
			// 큐를 다시 로딩하자
			if (reloadFileQues(next_fileque_count) < 0)
				return -1;
		}

		// 확장된 영역을 빈 레코드로 채운다.
		for (int i = queInfo.getTotalCount(); i < next_total; i++) {
			writeData(i, bb);
		}

		// total count write
		int old_total = queInfo.getTotalCount();
		int enlarge_count = next_total - old_total;

		// 한바퀴 돈 큐는 head 부터 예전 끝까지를 새 끝으로 옮겨서 순서를 지킨다.
		for (int i = old_total - 1; getHead() > 0 && i >= getHead(); i--) {
			n_res = readData(i, bb);
			if (n_res < 0)
				return n_res;

			n_res = writeData(i + enlarge_count, bb);
			if (n_res < 0)
				return n_res;
		}
		if (!setTotal(next_total))
			return E_SYS_FAIL;
		if (getHead() > 0 && !setHead(getHead() + enlarge_count))
			return E_SYS_FAIL;

		queInfo.setTotalCount(next_total);

		return 0; // 잘됨
	}// enlarge

	/**
	 * 헤더정보를 String으로 리턴
	 * 
	 * @return
	 */
	public String getHeaderInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("count=%s, head=%s, tail=%s", count(), head, tail));
		sb.append(Util.getLineSeparator());
		sb.append(queInfo);
		return sb.toString();
	}

	/**
	 * 현재 몇건있는지 리턴한다.
	 * 
	 * @return 현재건수
	 */
	public int count() {
		synchronized (this) {
			// Wrapped case: with total 5000, head 4990 and tail 10, the count is 5000 - 4990 + 10
			// = 20.
			if (getHead() <= getTail())
				return getTail() - getHead();
			else
				return queInfo.getTotalCount() - getHead() + getTail();
		}
	}

	/**
	 * 모든 파일을 닫는다.
	 */
	public void close() {
		synchronized (this) {
			for (RandomAccessFile raf : rafs) {
				try {
					raf.close();
				} catch (Exception e) {
				}
			}
			rafs.clear();
			// With rafMain null, the setters log instead of writing.
			rafMain = null;
		}
	}// close

	/**
	 * @param args
	 */
	public static void main(String[] args) {

		// 파일큐 생성
		byte[] b1 = new byte[1024];
		String dir = "d:/temp";
		String filename = "kk";
		HashMap<String, String> map = new HashMap<String, String>();

		FileQue2 fq = new FileQue2(dir, filename, b1.length);
		if (!fq.launch2FileSystem()) {
			Util.llog("init fail... " + fq.getErrMsg());
			return;
		}
		fq.setMaxQueFileSize(10 * 1024 * 1024);
		fq.setShrinkPeriodMillis(5 * 1000);
		Debug.log("after init.. fq=%s, map_size=%s", fq.getHeaderInfo(), map.size());

		// 큐에 쌓기
		int count_push = 1 * 100 * 1000;
		int count_pop = count_push - 1000;
		// This pushes 99,999 records and then pops 98,999, leaving 1,000. That is below 30% of
		// 10,237 (3,071), so a shrink can run once more than one file exists and 5 s have passed.
		while (--count_push > 0) {
			NetByte.encodeString("" + count_push, b1, 0, b1.length);
			if (fq.push(b1) < 0) {
				Debug.log("%s", fq.getErrMsg());
				System.exit(0);
			}
			map.put("" + count_push, "1");
			if (count_push % 5000 == 0)
				Debug.log("remain push count=%s", count_push);
		}
		Debug.log("after push.. fq=%s, map_size=%s", fq.getHeaderInfo(), map.size());

		while (--count_pop > 0) {
			fq.pop(b1);
			if (count_pop % 5000 == 0)
				Debug.log("remain pop count=%s", count_pop);
		}
		while (true) {

			fq.pop(b1);

			Util.sleep(1000);
			Debug.log("after pop.. fq=%s, map_size=%s", fq.getHeaderInfo(), map.size());
		}

	}// main
}
