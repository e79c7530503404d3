/*
 * Parses a received packet held in a byte array: a fixed-width text header, a JSON part of named
 * values, then zero or more file chunks, each made of a fixed-width file header, a JSON file
 * description and raw file bytes. decode must run first; it keeps a reference to the caller's
 * array, and every header getter and copyFile reads from that array on each call, so the array
 * must stay unchanged until the caller is done. decode fills mElements with the parsed JSON and
 * mFiles with one map per file, adding the data length and absolute data offset that copyFile
 * later uses to write the bytes out.
 */
package bririvio.net.packet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.type.TypeReference;

import bririvio.template.ErrorMsg;
import bririvio.util.Filex;
import bririvio.util.NetByte;
import bririvio.util.Util;

public class YPacketDecoder2 extends ErrorMsg
{
	/**
	 * Caller's buffer, held by reference and set by decode; it is null until then, so the getters
	 * need decode first.
	 */
	byte[] mStream = null;

	int mCurrentPos = 0;
	int mMaxLength = 0;

	/**
	 * One map per decoded file, in packet order; each holds the file's JSON description plus the
	 * LENGTH and OFFSET strings that decode adds.
	 */
	List<Map<String, String>> mFiles = new ArrayList<Map<String, String>>();

	// header
	public String getProtocol() {
		return NetByte.decodeString(mStream, YPacketDefine.HEADER_POS_01_PROTOCOL, YPacketDefine.HEADER_LEN_01_PROTOCOL);
	}

	public String getMsgType() {
		return NetByte.decodeString(mStream, YPacketDefine.HEADER_POS_02_MSG_TYPE, YPacketDefine.HEADER_LEN_02_MSG_TYPE);
	}

	public String getCharset() {
		return NetByte.decodeString(mStream, YPacketDefine.HEADER_POS_03_JSON_CHARSET, YPacketDefine.HEADER_LEN_03_JSON_CHARSET);
	}

	public int getJsonPartLength() {
		return Util.atoi(NetByte.decodeString(mStream, YPacketDefine.HEADER_POS_04_JSON_PART_LEN, YPacketDefine.HEADER_LEN_04_JSON_PART_LEN));
	}

	public int getFileCount() {
		return Util.atoi(NetByte.decodeString(mStream, YPacketDefine.HEADER_POS_05_FILE_COUNT, YPacketDefine.HEADER_LEN_05_FILE_COUNT));
	}

	public int getFilePartLength() {
		return Util.atoi(NetByte.decodeString(mStream, YPacketDefine.HEADER_POS_06_FILE_PART_LEN, YPacketDefine.HEADER_LEN_06_FILE_PART_LEN));
	}
	
	/**
	 * The JSON part starts right after the header, at offset HEADER_LEN, and spans the length
	 * stated in the header.
	 */
	public String getJson() {
		return NetByte.decodeString(mStream, YPacketDefine.HEADER_LEN, getJsonPartLength());
	}

	/**
	 * Returns the header and the JSON part together as one string, from offset 0 through
	 * HEADER_LEN plus the JSON length, e.g. 85 + 120 = 205 bytes.
	 */
	public String getPacketContentUtilJson() {
		return NetByte.decodeString(mStream, 0, YPacketDefine.HEADER_LEN + getJsonPartLength());
	}
	
	ObjectMapper 	 mJson = null;
	Map<String, Object> mElements = null;
	public YPacketDecoder2()
	{
		mJson = new ObjectMapper();
        mJson.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
	}

	public Map<String, Object> getElements() {
		return mElements;
	}

	/**
	 * Copies mElements into a String map; it needs a prior successful decode because mElements is
	 * null before, and each value must be a String or null, else the cast throws
	 * ClassCastException.
	 */
	public HashMap<String, String> getElements2() {
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<Map.Entry<String, Object>> keys = mElements.entrySet().iterator();
		
		while(keys.hasNext())
		{
			Map.Entry<String, Object> entry = keys.next();
			String key = entry.getKey();
			String value = (entry.getValue() == null) ? null : (String)entry.getValue();
			map.put(key, value);
			
		}
		return (map);
	}
	
	public List<Map<String, String>> getFiles() {
		return mFiles;
	}

	/**
	 * Empties the parsed values and the file list but keeps mStream; mElements is null-checked
	 * because it stays null until decode parses a JSON part.
	 */
	public void clear()
	{
		if (mElements != null) {
			mElements.clear();
		}

		mFiles.clear();
	}

	/**
	 * Returns 1 when the whole packet is present and parsed, 0 when length is still too short for
	 * some part so the caller can retry with more bytes, and -1 on a negative length, bad file tag
	 * or unparsable JSON, with the reason stored via setErrMsg.
	 */
	public int decode(byte[] stream, int length)
	{
		int offset = 0;
		int expected_length = 0;

		mStream = stream;
		mMaxLength = length;

		// Clearing here makes each retry after a 0 result rebuild the file list from scratch
		// instead of appending duplicates.
		mFiles.clear();

		if (length < YPacketDefine.HEADER_LEN) {
			return 0;
		}

		// Negative lengths are rejected before they can take part in the size check or in offset
		// arithmetic.
		if (getJsonPartLength() < 0 || getFilePartLength() < 0 || getFileCount() < 0) {
			setErrMsg("invalid header json_part_length=[{}] file_count=[{}] file_part_length=[{}]", getJsonPartLength(), getFileCount(), getFilePartLength());
			return -1;
		}

		// Widened to long so a huge stated length cannot overflow int and slip past the check;
		// e.g. header 85, JSON 120 and file part 500 need 705 bytes, so length 600 returns 0.
		if ((long)length < (long)YPacketDefine.HEADER_LEN + getJsonPartLength() + getFilePartLength()) {
			return 0;
		}

		offset += YPacketDefine.HEADER_LEN;
		try
		{
			mElements = mJson.readValue(
					mStream, 
					offset, 
					getJsonPartLength(), 
					new TypeReference<HashMap<String, Object>>(){ }
					);
		}
		catch(Exception e)
		{
			setErrMsg("can't parse json part. e=[{}]", e);
			return -1;
		}
		offset += getJsonPartLength();

		HashMap<String, String> file_info = null;
		int file_header_length = 0;
		int file_data_length = 0;
		int len = 0;
		String file_begin_sign = "";

		// The file count is re-read from the header on each pass; chunks follow one another with
		// no gaps, so offset must advance exactly over each part.
		for(int i = 0; i < getFileCount(); i++)
		{
			expected_length = offset + YPacketDefine.FILE_HEADER_LEN;

			// The fixed 25-byte file header must be fully present before any of its three fields
			// is read.
			if (length < expected_length) {
				return 0;
			}

			len = YPacketDefine.FILE_HEADER_LEN_01_TAG;
			file_begin_sign = NetByte.decodeString(mStream, offset, len);
			offset += len;

			len = YPacketDefine.FILE_HEADER_LEN_02_HEADER_LEN;
			file_header_length = Util.atoi(NetByte.decodeString(mStream, offset, len));
			offset += len;

			len = YPacketDefine.FILE_HEADER_LEN_03_BODY_LEN;
			file_data_length = Util.atoi(NetByte.decodeString(mStream, offset, len));
			offset += len;

			// The tag is checked only after all three fields are read, which is harmless because a
			// mismatch ends decoding.
			if (!"FILES".equals(file_begin_sign)) {
				setErrMsg("invalid file_begin_sign=[{}]", file_begin_sign);
				return -1;
			}

			if (file_header_length < 0 || file_data_length < 0) {
				setErrMsg("invalid file_header_length=[{}] file_data_length=[{}]", file_header_length, file_data_length);
				return -1;
			}

			// offset is already past the file header here
			if ((long)length < (long)offset + file_header_length + file_data_length) {
				return 0;
			}

			try
			{
				file_info = mJson.readValue(
						mStream, 
						offset, 
						file_header_length, 
						new TypeReference<HashMap<String, Object>>(){ }
						);
				
			}
			catch(Exception e)
			{
				setErrMsg("can't parse json of fileinfo");
				return -1;
			}
			
			offset += file_header_length;

			// Worked offsets: with a 120-byte JSON part the first chunk starts at 205 and its
			// description at 230; a 40-byte description puts the data at 270, and 1000 data bytes
			// put the next chunk at 1270. OFFSET is absolute within mStream, which copyFile relies
			// on.
			file_info.put(YPacketFileField.LENGTH, ""+file_data_length);
			file_info.put(YPacketFileField.OFFSET, ""+offset);

			offset += file_data_length;

			mFiles.add(file_info);
		}

		return 1;
	}

	/**
	 * Writes file i's data straight from mStream to os using the stored OFFSET and LENGTH and
	 * returns the byte count; a bad index, missing entry or write error is caught and gives -1. os
	 * is left open.
	 */
	public int copyFile(int i, OutputStream os)
	{
		Map<String, String> file_info = null;
		try
		{
			file_info = getFiles().get(i);

			int length = Util.atoi(file_info.get(YPacketFileField.LENGTH));
			os.write(mStream, Util.atoi(file_info.get(YPacketFileField.OFFSET)), length);

			return length;
		}
		catch(Exception e)
		{
			setErrMsg("index=[{}] stream=[{}] file_info=[{}]", i, mStream, file_info);
		}

		return -1;
	}

	/**
	 * Creates the parent directory before opening the file, then delegates to the stream overload;
	 * the stream is closed in finally whatever the outcome, and close errors are ignored.
	 */
	public int copyFile(int i, String file)
	{
		FileOutputStream fos = null;
		try
		{
			String dir = new File(file).getParent();
			int n_res = Filex.makeDir(dir);
			if (n_res < 0)
			{
				setErrMsg("can't create dir=[{}]", dir);
				return -1;
			}

			fos = new FileOutputStream(new File(file));
			return (copyFile(i, fos));
		}
		catch(Exception e)
		{

			setErrMsg(e);
		}
		finally
		{
			try
			{
				if (fos != null)
				{
					fos.close();
				}
			}
			catch(Exception e)
			{

			}
		}
		return -1;
	}
}
