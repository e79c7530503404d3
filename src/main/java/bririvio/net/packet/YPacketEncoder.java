/*
 * Builds packets in the caller's buffer in the layout the decoder reads: an 85-byte header, a JSON
 * part serialized from a map, then one chunk per file made of a 25-byte file header, a JSON file
 * description and the raw bytes. Each encode variant clears the buffer, writes the JSON part at
 * HEADER_LEN, appends the file chunks while summing their sizes, and writes the header last
 * because its length fields are known only then. The variants differ in where file bytes come
 * from: files on disk, in-memory arrays, or the file part of an existing packet file. Each returns
 * the total packet length, or -1 with a message via setErrMsg.
 */
package bririvio.net.packet;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

import bririvio.template.ErrorMsg;
import bririvio.util.Filex;
import bririvio.util.NetByte;
import bririvio.util.Util;

/*
 * protocol(20)
 * message_type(20)
 * json_charset(20)
 * message_length(10)
 * file_count(5)
 * filepart_length(10)
 * 
 * 85 bytes
 */
@SuppressWarnings("unchecked")
public class YPacketEncoder extends ErrorMsg
{
	/**
	 * Copied from HEADER_LEN when this class initializes; a later change to that non-final field
	 * is not seen here.
	 */
	@Deprecated
	public static int PACKET_HEADER_LEN = YPacketDefine.HEADER_LEN;
	
	/**
	 * Written into the protocol field of every packet this instance builds.
	 */
	String		mProtocol = "BRIRIVIO/1.0";
	/**
	 * Starts as utf8 and is replaced whenever an encode call finds a charset element, and the
	 * replacement carries over to later calls on this instance.
	 */
	String		mJsonCharset = null;
	/**
	 * Last buffer passed to an encode method, kept by reference.
	 */
	byte[] 			mStream = null;
	ObjectMapper 	mJson = null;

	public YPacketEncoder()
	{
		mJson = new ObjectMapper();
        mJson.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
		mJsonCharset = "utf8";
	}

	
	/**
	 * write data to buff
	 * 
	 * @param buff
	 * @param vMsgType
	 * @param vElements
	 * @return
	 */
	public <T> int encode(byte[] buff, String vMsgType, Map<String, T> vElements)
	{
		// Same as the four-argument form with no files, so the header reports 0 files and a file
		// part length of 0.
		return (encode(buff, vMsgType, vElements, null));
	}

	/**
	 * Each file entry should carry FILEPATH; the file's size is taken from disk, its bytes are
	 * read into the buffer, and the entry itself, FILEPATH included, becomes the chunk's JSON
	 * description.
	 */
	public <T> int encode(byte[] buff, String vMsgType, Map<String, T> vElements, List<Map<String, String>> vFiles)
	{
		int offset = 0;
		int len = 0;
		int file_part_length = 0;
		int json_part_len = 0;
		
		byte[] json_element_part = null;
		
		FileInputStream fis = null;
		try
		{
			mStream = buff;
			
			// The buffer is cleared up front because the header is filled in only after the body
			// is written.
			NetByte.clear(mStream);
			
			if (vFiles == null) 
			{
				vFiles = new ArrayList<Map<String, String>>();
			}
			json_element_part = mJson.writeValueAsBytes(vElements);
			
			json_part_len = json_element_part.length;
			Map<String, String> file_info = null;
			int file_len = 0;
			int file_header_len = 0;
			
			byte[] file_header = null;
		
			offset = YPacketDefine.HEADER_LEN;
			if (json_part_len > 0)
			{
				len = json_element_part.length;
				// The space check comes before copying, so an oversized JSON part fails with -1
				// instead of writing past the buffer.
				if ( (offset+len) > mStream.length)
				{
					setErrMsg("buffer size=[{}] is small to copy data=[{}].", mStream.length, offset+len);
					return -1;
				}
				
				NetByte.arraycopy(json_element_part, 0, mStream, offset, len);
				offset += len;
			}
			
			String filepath = "";
			int file_length = 0;

			
			for(int i = 0; i < vFiles.size(); ++i)
			{
				Map<String, String> file_entry = vFiles.get(i);
				filepath  = file_entry.get(YPacketFileField.FILEPATH);
				
				// A missing path is replaced with an empty string before the size lookup; a
				// negative size from that lookup ends encoding with -1.
				if (filepath == null)
				{
					filepath = "";
				}
				
				file_length = (int)Filex.getSize(filepath);
				if (file_length < 0) 
				{
					file_length = 0;
					setErrMsg("can't read file=[{}]", filepath);
					return -1;
				}
				
				// Adds the file's base name under NAME when the caller gave none; this changes the
				// caller's map, and it must happen before serializing so the name appears in the
				// description.
				if (file_entry.containsKey(YPacketFileField.NAME) == false)
				{
					file_entry.put(YPacketFileField.NAME, new File(filepath).getName());
				}
				
				byte[] file_header_bytes = mJson.writeValueAsBytes(file_entry);
				int file_header_bytes_len = file_header_bytes.length;

				// Checks room for the whole chunk at once; e.g. offset 205, a 60-byte description
				// and a 1000-byte file need 205 + 25 + 60 + 1000 = 1290 bytes of buffer.
				int len_to_need = offset + YPacketDefine.FILE_HEADER_LEN + file_header_bytes_len + file_length;
				if (len_to_need > mStream.length)
				{
					setErrMsg("buffer size=[{}] is small to copy data=[{}].", mStream.length, len_to_need);
					return -1;
				}
				
				/*
				FILES <file_header_bytes_len> <file_length> 
				*/
				len = YPacketDefine.FILE_HEADER_LEN_01_TAG;
				NetByte.encodeString("FILES", mStream, offset, len);
				offset += len;
				
				len = YPacketDefine.FILE_HEADER_LEN_02_HEADER_LEN;
				NetByte.encodeString("" + file_header_bytes_len, mStream, offset, len);
				offset += len;
				
				len = YPacketDefine.FILE_HEADER_LEN_03_BODY_LEN;
				NetByte.encodeString("" + file_length, mStream, offset, len);
				offset += len;
				
				len = file_header_bytes_len;
				NetByte.arraycopy(file_header_bytes, 0, mStream, offset, len);
				offset += len;
				
				// read bytes
				len = file_length;
				if (file_length > 0)
				{
					try
					{
						fis = new FileInputStream(new File(filepath));
						fis.read(mStream, offset, len);
						offset += len;
					}
					catch(Exception e)
					{
						setErrMsg("file_info=[{}] stream_len=[{}] offset=[{}] file_len=[{}] read error=[{}]", file_header_bytes, mStream.length, offset, len, e);
						return -1;
					}
					finally
					{
						try
						{
							fis.close();
						}
						catch(Exception e)
						{
							
						}
					}
				}
				
				// Sums whole chunks, file header included, so the header's file part length equals
				// the bytes written after the JSON part.
				file_part_length += YPacketDefine.FILE_HEADER_LEN + file_header_bytes_len + file_length;
			}
			
			// A charset element overrides the header charset; its value must be a String, or the
			// cast throws and encoding returns -1.
			if (vElements.containsKey("charset"))
			{
				mJsonCharset = (String)vElements.get("charset");
			}
			
			// The header goes in last, at offset 0, because the JSON and file part lengths are
			// final only now.
			offset = 0;
			len = YPacketDefine.HEADER_LEN_01_PROTOCOL;
			NetByte.encodeString(mProtocol, mStream, offset, len);
			offset += len;
			
			len = YPacketDefine.HEADER_LEN_02_MSG_TYPE;
			NetByte.encodeString(vMsgType, mStream, offset, len);
			offset += len;
			
			len = YPacketDefine.HEADER_LEN_03_JSON_CHARSET;
			NetByte.encodeString(mJsonCharset, mStream, offset, len);
			offset += len;
			
			len = YPacketDefine.HEADER_LEN_04_JSON_PART_LEN;
			NetByte.encodeString(json_part_len+"", mStream, offset, len);
			offset += len;

			len = YPacketDefine.HEADER_LEN_05_FILE_COUNT;
			NetByte.encodeString(vFiles.size()+"", mStream, offset, len);
			offset += len;

			len = YPacketDefine.HEADER_LEN_06_FILE_PART_LEN;
			NetByte.encodeString(file_part_length+"", mStream, offset, len);
			offset += len;

		}
		catch(Exception e)
		{
			setErrMsg(e);
			return -1;
		}
		finally
		{
			try
			{
				if (fis != null)
				{
					fis.close();
				}
			}
			catch(Exception e)
			{
				
			}
		}

		// Total bytes used, e.g. 85 + 120 + 1085 = 1290 for the example above, which equals the
		// end of the last chunk.
		return (YPacketDefine.HEADER_LEN + json_part_len + file_part_length);
	}

	/**
	 * Like the file-path form, but file bytes come from vFileStreams, paired by index with vFiles,
	 * so it needs at least as many arrays as entries; entries are serialized unchanged with no
	 * NAME added, and there are no explicit space checks, overruns being caught below.
	 */
	public <T> int encode(
			byte[] buff, 
			String vMsgType, 
			Map<String, T> vElements, 
			List<Map<String, String>> vFiles, 
			List<byte[]> vFileStreams)
	{
		
		int offset = 0;
		int len = 0;
		int json_part_len = 0;
		int file_part_length = 0;
		
		byte[] json_element_part = null;

		try
		{	
			mStream = buff;
			NetByte.clear(mStream);
			
			if (vFiles == null) {
				vFiles = new ArrayList<Map<String, String>>();
			}
			
			if (vFileStreams == null)
			{
				vFileStreams = new ArrayList<byte[]>();
			}
			
			json_element_part = mJson.writeValueAsBytes(vElements);
			json_part_len = json_element_part.length;
			Map<String, String> file_info = null;
			int file_len = 0;
			int file_header_len = 0;
			byte[] file_header = null;

			offset = YPacketDefine.HEADER_LEN;
			if (json_part_len > 0)
			{
				len = json_part_len;
				NetByte.arraycopy(json_element_part, 0, mStream, offset, len);
				offset += len;
			}

			
			file_len = 0;
			for(int i = 0; i < vFiles.size(); ++i)
			{
				file_info = vFiles.get(i);
				file_len = vFileStreams.get(i).length;
				
				file_header = mJson.writeValueAsBytes(file_info);
				file_header_len = file_header.length;
				
				len = YPacketDefine.FILE_HEADER_LEN_01_TAG;
				NetByte.encodeString("FILES", mStream, offset, len);
				offset += len;
				len = YPacketDefine.FILE_HEADER_LEN_02_HEADER_LEN;
				NetByte.encodeString(""+file_header_len, mStream, offset, len);
				offset += len;
				len = YPacketDefine.FILE_HEADER_LEN_03_BODY_LEN;
				NetByte.encodeString(""+file_len, mStream, offset, len);
				offset += len;
				len = file_header_len;
				NetByte.arraycopy(file_header, 0, mStream, offset, len);
				offset += len;
				
				len = file_len;

				
				// Copies the whole array; its length is also the body length stated in this
				// chunk's file header.
				System.arraycopy(vFileStreams.get(i), 0, mStream, offset, len);
				offset += len;
				
				file_part_length += YPacketDefine.FILE_HEADER_LEN + file_header_len + file_len;
			}

			if (vElements.containsKey("charset"))
			{
				mJsonCharset = (String)vElements.get("charset");
			}


			offset = 0;
			len = YPacketDefine.HEADER_LEN_01_PROTOCOL;
			NetByte.encodeString(mProtocol, mStream, offset, len);
			offset += len;

			len = YPacketDefine.HEADER_LEN_02_MSG_TYPE;
			NetByte.encodeString(vMsgType, mStream, offset, len);
			offset += len;

			len = YPacketDefine.HEADER_LEN_03_JSON_CHARSET;
			NetByte.encodeString(mJsonCharset, mStream, offset, len);
			offset += len;

			len = YPacketDefine.HEADER_LEN_04_JSON_PART_LEN;
			NetByte.encodeString(json_part_len+"", mStream, offset, len);
			offset += len;

			len = YPacketDefine.HEADER_LEN_05_FILE_COUNT;
			NetByte.encodeString(vFiles.size()+"", mStream, offset, len);
			offset += len;

			len = YPacketDefine.HEADER_LEN_06_FILE_PART_LEN;
			NetByte.encodeString(file_part_length+"", mStream, offset, len);
			offset += len;
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			setErrMsg("buffer is too small to write data.");
			return -1;
		}
		catch(Exception e)
		{
			setErrMsg(e);
			return -1;
		}
		return (YPacketDefine.HEADER_LEN + json_part_len + file_part_length);
	}

	/**
	 * Builds a packet with new JSON values but reuses, byte for byte, the file part of an existing
	 * packet file, so the file count and file part length are copied from that file's header.
	 * Chunk contents need no change because the decoder locates each chunk relative to the end of
	 * the JSON part.
	 */
	public <T> int encodeWithYPacketFiles(
			byte[] buff, 
			String vMsgType, 
			Map<String, T> vElements, 
			String vYPacketFile)
	{
		int offset = 0;
		int len = 0;
		int json_part_len = 0;
		int ypacket_file_part_len = 0;
		byte[] json_element_part = null;
		RandomAccessFile raf = null;
		
		// Scratch space for one header field at a time; the widest field read is 10 bytes.
		byte[] temp = new byte[40];
		
		try
		{
			// Only the three length fields of the source file's header are used; protocol, type
			// and charset come from this encoder instead.
			raf = new RandomAccessFile(vYPacketFile, "r"); 
			
			// json part length
			raf.seek(YPacketDefine.HEADER_POS_04_JSON_PART_LEN);
			raf.read(temp, 0, YPacketDefine.HEADER_LEN_04_JSON_PART_LEN);
			
			int ypacket_json_part_len = Util.atoi(NetByte.decodeString(temp, 0, YPacketDefine.HEADER_LEN_04_JSON_PART_LEN));
			
			raf.seek(YPacketDefine.HEADER_POS_05_FILE_COUNT);
			raf.read(temp, 0, YPacketDefine.HEADER_LEN_05_FILE_COUNT);
			
			int ypacket_file_count = Util.atoi(NetByte.decodeString(temp, 0, YPacketDefine.HEADER_LEN_05_FILE_COUNT));
			
			raf.seek(YPacketDefine.HEADER_POS_06_FILE_PART_LEN);
			raf.read(temp, 0, YPacketDefine.HEADER_LEN_06_FILE_PART_LEN);
			
			ypacket_file_part_len = Util.atoi(NetByte.decodeString(temp, 0, YPacketDefine.HEADER_LEN_06_FILE_PART_LEN));

			mStream = buff;
			NetByte.clear(mStream);
			
			json_element_part = mJson.writeValueAsBytes(vElements);
			json_part_len = json_element_part.length;
			
			offset = YPacketDefine.HEADER_LEN;
			if (json_part_len > 0)
			{
				len = json_part_len;
				NetByte.arraycopy(json_element_part, 0, mStream, offset, len);
				offset += len;
			}

			// Skips the source's header and JSON part and copies its file part right after the new
			// JSON part; e.g. a 120-byte source JSON and an 80-byte new JSON read from 205 and
			// write at 165. readFully throws if the file is shorter, giving -1.
			raf.seek(YPacketDefine.HEADER_LEN + ypacket_json_part_len);
	        raf.readFully(mStream, YPacketDefine.HEADER_LEN + json_part_len, ypacket_file_part_len);
			

			if (vElements.containsKey("charset"))
			{
				mJsonCharset = (String)vElements.get("charset");
			}

			offset = 0;
			len = YPacketDefine.HEADER_LEN_01_PROTOCOL;
			NetByte.encodeString(mProtocol, mStream, offset, len);
			offset += len;

			len = YPacketDefine.HEADER_LEN_02_MSG_TYPE;
			NetByte.encodeString(vMsgType, mStream, offset, len);
			offset += len;

			len = YPacketDefine.HEADER_LEN_03_JSON_CHARSET;
			NetByte.encodeString(mJsonCharset, mStream, offset, len);
			offset += len;

			len = YPacketDefine.HEADER_LEN_04_JSON_PART_LEN;
			NetByte.encodeString(json_part_len+"", mStream, offset, len);
			offset += len;

			len = YPacketDefine.HEADER_LEN_05_FILE_COUNT;
			NetByte.encodeString(ypacket_file_count+"", mStream, offset, len);
			offset += len;

			len = YPacketDefine.HEADER_LEN_06_FILE_PART_LEN;
			NetByte.encodeString(ypacket_file_part_len+"", mStream, offset, len);
			offset += len;
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			setErrMsg("buffer is too small to write data.");
			return -1;
		}
		catch(Exception e)
		{
			setErrMsg(e);
			return -1;
		}
		finally
		{
			try
			{
                // Closes the source file on every path; errors here are ignored.
                raf.close();
			}
			catch(Exception e)
			{
				
			}
		}
		
		// E.g. 85 + 80 + 500 = 665 when the source file part is 500 bytes.
		return (YPacketDefine.HEADER_LEN + json_part_len + ypacket_file_part_len);
	}
}
