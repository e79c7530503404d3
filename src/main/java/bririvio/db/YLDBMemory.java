/*
 * Holds cached YLDB values in memory as one two-dimensional array per data type, indexed
 * [column][row]. Set-up order matters. setTotal and the setCount* calls size the title and length
 * arrays, and setLenString and setTitle* fill them. createPool then allocates the value arrays
 * from those sizes, and every value accessor needs createPool to have run first. Setters return -1
 * and getters return null or -1 for an out-of-range row or column, so a stored -1 reads the same
 * as a miss.
 */
package bririvio.db;

import java.util.Arrays;

import bririvio.template.ErrorMsg;
import bririvio.util.NetByte;

/**
 * YLDB 의 cache. type 별로 column 배열을 두고, 각 column 은 total 개의 row 를 가진다.
 * setX/getX 의 col 은 그 type 안에서의 cache column 번호이다.
 */
public class YLDBMemory extends ErrorMsg {
	/**
	 * Row count shared by every column; isValid and clearRecord bound rows by it.
	 */
	int total = 0;
	/**
	 * Byte length of each string column, used by setString to cut values to the field width.
	 */
	int[] lenString = new int[0];
	String[] titleString = new String[0], titleInt = new String[0], titleLong = new String[0];
	String[] titleFloat = new String[0], titleDouble = new String[0], titleDate = new String[0];

	String[][] strings;
	int[][] ints;
	long[][] longs;
	float[][] floats;
	double[][] doubles;
	long[][] dates;

	public void setTotal(int total) { this.total = total; }
	/**
	 * Only string columns carry a length array, so this resizes both arrays and drops any titles
	 * or lengths set before.
	 */
	public void setCountString(int n) { lenString = new int[n]; titleString = new String[n]; }
	public void setCountInt(int n) { titleInt = new String[n]; }
	public void setCountLong(int n) { titleLong = new String[n]; }
	public void setCountFloat(int n) { titleFloat = new String[n]; }
	public void setCountDouble(int n) { titleDouble = new String[n]; }
	public void setCountDate(int n) { titleDate = new String[n]; }

	/**
	 * These index the arrays directly, so a column past the count set by setCount* throws
	 * ArrayIndexOutOfBoundsException instead of returning an error code.
	 */
	public void setLenString(int col, int len) { lenString[col] = len; }
	public void setTitleString(int col, String title) { titleString[col] = title; }
	public void setTitleInt(int col, String title) { titleInt[col] = title; }
	public void setTitleLong(int col, String title) { titleLong[col] = title; }
	public void setTitleFloat(int col, String title) { titleFloat[col] = title; }
	public void setTitleDouble(int col, String title) { titleDouble[col] = title; }
	public void setTitleDate(int col, String title) { titleDate[col] = title; }

	/**
	 * setCount*, setTotal 로 정한 크기의 배열을 만든다.
	 */
	public boolean createPool() {
		try {
			// Each title array's length fixes that type's column count, so a type never given a
			// count gets zero columns. Strings start as "" so unset cells read as empty, not null.
			strings = new String[titleString.length][total];
			for(String[] col : strings) Arrays.fill(col, "");
			ints = new int[titleInt.length][total];
			longs = new long[titleLong.length][total];
			floats = new float[titleFloat.length][total];
			doubles = new double[titleDouble.length][total];
			dates = new long[titleDate.length][total];
			return true;
		} catch(Throwable e) {
			setErrMsg("can't create cache pool. total={} err={}", total, e);
			return false;
		}
	}

	/**
	 * count is the column count of the type being accessed, so the same row check serves every
	 * type.
	 */
	boolean isValid(int row, int col, int count) {
		return row >= 0 && row < total && col >= 0 && col < count;
	}

	/**
	 * 화일과 같이 필드 길이(byte)만큼만 담는다.
	 */
	public int setString(int row, int col, String value) {
		if(!isValid(row, col, strings.length)) return -1;
		// The value is passed through a byte array of the field's length, as a file field would
		// hold it. With length 10, "longer than ten" is stored as "longer tha", and surrounding
		// spaces are trimmed.
		byte[] b = new byte[lenString[col]];
		NetByte.encodeString(value, b, 0, b.length);
		strings[col][row] = NetByte.decodeString(b, 0, b.length);
		return 0;
	}
	public int setInt(int row, int col, int value) {
		if(!isValid(row, col, ints.length)) return -1;
		ints[col][row] = value;
		return 0;
	}
	public int setLong(int row, int col, long value) {
		if(!isValid(row, col, longs.length)) return -1;
		longs[col][row] = value;
		return 0;
	}
	public int setFloat(int row, int col, float value) {
		if(!isValid(row, col, floats.length)) return -1;
		floats[col][row] = value;
		return 0;
	}
	public int setDouble(int row, int col, double value) {
		if(!isValid(row, col, doubles.length)) return -1;
		doubles[col][row] = value;
		return 0;
	}
	public int setDate(int row, int col, long value) {
		if(!isValid(row, col, dates.length)) return -1;
		dates[col][row] = value;
		return 0;
	}

	public String getString(int row, int col) { return isValid(row, col, strings.length) ? strings[col][row] : null; }
	/**
	 * Numeric getters return -1 on a bad row or column; a float or double miss comes back as -1.0.
	 */
	public int getInt(int row, int col) { return isValid(row, col, ints.length) ? ints[col][row] : -1; }
	public long getLong(int row, int col) { return isValid(row, col, longs.length) ? longs[col][row] : -1; }
	public float getFloat(int row, int col) { return isValid(row, col, floats.length) ? floats[col][row] : -1; }
	public double getDouble(int row, int col) { return isValid(row, col, doubles.length) ? doubles[col][row] : -1; }
	public long getDate(int row, int col) { return isValid(row, col, dates.length) ? dates[col][row] : -1; }

	/**
	 * An out-of-range row is ignored. Otherwise every column of the row returns to its creation
	 * value: "" for strings and 0 for numbers and dates.
	 */
	public void clearRecord(int row) {
		if(row < 0 || row >= total) return;
		for(String[] col : strings) col[row] = "";
		for(int[] col : ints) col[row] = 0;
		for(long[] col : longs) col[row] = 0;
		for(float[] col : floats) col[row] = 0;
		for(double[] col : doubles) col[row] = 0;
		for(long[] col : dates) col[row] = 0;
	}
}
