/*
 * Fixes the byte layout of a packet: an 85-byte header of six fixed-width text fields, then a JSON
 * part, then each content preceded by a 5-byte tag. The encoder writes header fields at the
 * positions below and reads them back from stored packet files. It also takes its JSON keys,
 * content descriptor keys and error codes from here.
 */
package bririvio.net.ypacket;

public class YPacket2Define {

	public static String PROTOCOL = "BRIRIVIO/2.0";
	public static String JSON_PART_USER = "u";			// main_part 에서  사용자 정의 json_part
	public static String JSON_PART_CONTENTS = "cl"; // main_part 에서  addContent()된 contents 저장

	/**
	 * Holds -1 until the static block below sums the six field widths: 20+20+20+10+5+10 = 85.
	 */
	public static int HEADER_LEN = -1;
	public static int CONTENT_HEADER_LEN = 5;
	public static int CONTENT_HEADER_LEN_01_TAG  = 5;

	
	public static int HEADER_LEN_01_PROTOCOL  		= 20;
	public static int HEADER_LEN_02_MSG_TYPE  		= 20;
	public static int HEADER_LEN_03_JSON_CHARSET  = 20;
	public static int HEADER_LEN_04_JSON_PART_LEN = 10;
	public static int HEADER_LEN_05_CONTENT_COUNT = 5;
	public static int HEADER_LEN_06_CONTENT_PART_LEN = 10;

	/**
	 * Offsets are running sums of the widths, computed once when the class loads: 0, 20, 40, 60,
	 * 70 and 75. Changing a width afterwards does not move them.
	 */
	public static int HEADER_POS_01_PROTOCOL  	  		= 0;
	public static int HEADER_POS_02_MSG_TYPE  	  		= HEADER_POS_01_PROTOCOL + 	HEADER_LEN_01_PROTOCOL;
	public static int HEADER_POS_03_JSON_CHARSET  	  = HEADER_POS_02_MSG_TYPE + 	HEADER_LEN_02_MSG_TYPE;
	public static int HEADER_POS_04_JSON_PART_LEN 	  = HEADER_POS_03_JSON_CHARSET + 	HEADER_LEN_03_JSON_CHARSET;
	public static int HEADER_POS_05_CONTENT_COUNT 	  = HEADER_POS_04_JSON_PART_LEN  + 	HEADER_LEN_04_JSON_PART_LEN;
	public static int HEADER_POS_06_CONTENT_PART_LEN  = HEADER_POS_05_CONTENT_COUNT  + 	HEADER_LEN_05_CONTENT_COUNT;

	public static String CONTENT_HEADER_TAG = "C#C#C";
	
	
	/**
	 * Encoder methods return these negative values on failure. ERR_NEED_MORE_DATA is 0, so a
	 * caller that tests for a result below zero does not treat it as an error.
	 */
	public static int ERR_TOTAL_SIZE 		  		= -100;
	public static int ERR_CONTENT_PART_SIZE 		= -101;
	public static int ERR_INSUFFICIENT_BUFFER 	= -102;
	public static int ERR_FILE 					= -103;
	public static int ERR_INVALID_CONTENT_LEN 	= -104;
	public static int ERR_ENCRYPT 				= -105;
	public static int ERR_NEED_MORE_DATA 			=    0;
	
	
	public static String F_FILEPATH 	= "fa"; // file absolute path
	public static String F_NAME 		= "nm"; // file name
	public static String F_LENGTH 	= "len"; // length
	public static String F_MIME_TYPE 	= "mt";
	public static String F_ENCODING 	= "enc";
	public static String F_CHARSET 	= "cs";
	public static String F_ID 		= "id";
	public static String F_OFFSET 	= "os";
	public static String F_STREAM 	= "stream";
	public static String F_SOURCE_TYPE = "source_type";
	
	/**
	 * Values of F_SOURCE_TYPE. The encoder reads any content whose type is not
	 * C_SOURCE_TYPE_STREAM as a file named by F_FILEPATH.
	 */
	public static String C_SOURCE_TYPE_STREAM = "s"; // byte[]
	public static String C_SOURCE_TYPE_FILE   = "f"; // file path
	static {
		HEADER_LEN 	 			= 	HEADER_LEN_01_PROTOCOL  + 
										HEADER_LEN_02_MSG_TYPE  + 
										HEADER_LEN_03_JSON_CHARSET  +
										HEADER_LEN_04_JSON_PART_LEN +
										HEADER_LEN_05_CONTENT_COUNT +
										HEADER_LEN_06_CONTENT_PART_LEN ;
		CONTENT_HEADER_LEN  =  CONTENT_HEADER_LEN_01_TAG ;
	}	

}
