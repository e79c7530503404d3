package bririvio.que;

/**
 * <pre>
 * 
 * 큐파일의 헤더에 해당하는 값들
 * </pre>
 */
public class FileQue2Info {

	/**
	 * The FileQue2 constructor replaces this default with 2112.
	 */
	int headerLen = 200; // 헤더의 길이를 바이트로
	int recordSize = 1024;
	int maxFileQueSize = 300 * 1024 * 1024; // 큐파일 하나의 최대 크기. 넘으면 새로운
	// 파일을 사용한다. default
	// 300M

	int totalCount = 0; // 전체 건수(size)

	int enlargeCount = 5000; // 큐 크기를 증가시킬 때 그 건 수
	int totalFileQueCount = 0;
	/**
	 * This is derived by prepare() and never set directly.
	 */
	int maxCount = 0; // 큐파일 하나 내부에서 최대로 담을 수 있는 건수

	/**
	 * @return the enlargeCount
	 */
	public int getEnlargeCount() {
		return enlargeCount;
	}

	String version;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	String extraSchema;

	public String getExtraSchema() {
		return extraSchema;
	}

	public void setExtraSchema(String extraSchema) {
		this.extraSchema = extraSchema;
	}

	public void setEnlargeCount(int enlargeCount) {
		this.enlargeCount = enlargeCount;
	}

	public int getHeaderLen() {
		return headerLen;
	}

	public void setHeaderLen(int headerLen) {
		this.headerLen = headerLen;
		prepare();
	}

	public int getRecordSize() {
		return recordSize;
	}

	public void setRecordSize(int recordSize) {
		this.recordSize = recordSize;
		prepare();
	}

	public int getMaxFileQueSize() {
		return maxFileQueSize;
	}

	public void setMaxFileQueSize(int maxFileQueSize) {
		this.maxFileQueSize = maxFileQueSize;
		prepare();
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
		prepare();
	}

	public int getTotalFileQueCount() {
		return totalFileQueCount;
	}

	public int getMaxCount() {
		return maxCount;
	}

	/***
	 * 
	 * 주어진 큐크기에 해당하는 큐파일개수를 리턴한다.
	 * 
	 * @param count
	 *            큐크기
	 * @return 큐파일 개수
	 */
	public int calculateNumberOfQueueFileToUse(int count) {
		// Example: ceil(5000 / 307197) = 1 file. If maxCount is 0, float division gives Infinity,
		// which casts to Integer.MAX_VALUE; 0 / 0 gives NaN, which casts to 0.
		return (int) Math.ceil((float) count / maxCount);
	}

	int prepare() {
		try {
			// Integer division already truncates. With the 300 MiB default, (314,572,800 - 2112) /
			// 1024 = 307197 records per file.
			maxCount = (int) Math.floor((maxFileQueSize - headerLen) / recordSize);
			totalFileQueCount = calculateNumberOfQueueFileToUse(totalCount);
			return 0;
		} catch (Exception e) {
			// On an exception, such as a record size of 0, maxCount and totalFileQueCount keep
			// their previous values.
			e.printStackTrace();
			return -1;
		}
	}// prepare

	/**
	 * With maxCount 10237, headerLen 2112 and 1024-byte records, position 10240 maps to file 1 at
	 * offset 2112 + 3 * 1024 = 5184.
	 */
	public FileQue2Position getPosition(int que_pos) {
		// 위치한 하위큐 index 와 그 파일 내부의 offset
		return new FileQue2Position( //
				(int) Math.floor(que_pos / maxCount), //
				headerLen + ((que_pos % maxCount) * recordSize) //
		);
	}// getPosition

	@Override
	public String toString() {
		return "FileQue2Info [headerLen=" + headerLen + ", recordSize=" + recordSize + ", maxFileQueSize=" + maxFileQueSize + ", totalCount=" + totalCount + ", enlargeCount="
				+ enlargeCount + ", totalFileQueCount=" + totalFileQueCount + ", maxCount=" + maxCount + ", version=" + version + ", extraSchema=" + extraSchema + "]";
	}

}
