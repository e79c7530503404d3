/*
 * Fixed byte layout of the packet: widths and start offsets of the six main header fields and the
 * widths of the three per-file header fields, shared by the encoder and decoder.
 */
package bririvio.net.packet;

public class YPacketDefine
{
	public static int HEADER_LEN = 85;
	public static int FILE_HEADER_LEN = 25;

	public static int FILE_HEADER_LEN_01_TAG = 5;
	public static int FILE_HEADER_LEN_02_HEADER_LEN = 10;
	public static int FILE_HEADER_LEN_03_BODY_LEN = 10;

	public static int HEADER_LEN_01_PROTOCOL = 20;
	public static int HEADER_LEN_02_MSG_TYPE = 20;
	public static int HEADER_LEN_03_JSON_CHARSET = 20;
	public static int HEADER_LEN_04_JSON_PART_LEN = 10;
	public static int HEADER_LEN_05_FILE_COUNT = 5;
	public static int HEADER_LEN_06_FILE_PART_LEN = 10;

	public static int HEADER_POS_01_PROTOCOL = 0;
	/**
	 * Each start offset is the previous start plus the previous width, giving 0, 20, 40, 60, 70
	 * and 75; this works only because the widths are declared above.
	 */
	public static int HEADER_POS_02_MSG_TYPE = HEADER_POS_01_PROTOCOL + HEADER_LEN_01_PROTOCOL;
	public static int HEADER_POS_03_JSON_CHARSET = HEADER_POS_02_MSG_TYPE + HEADER_LEN_02_MSG_TYPE;
	public static int HEADER_POS_04_JSON_PART_LEN = HEADER_POS_03_JSON_CHARSET + HEADER_LEN_03_JSON_CHARSET;
	public static int HEADER_POS_05_FILE_COUNT = HEADER_POS_04_JSON_PART_LEN + HEADER_LEN_04_JSON_PART_LEN;
	public static int HEADER_POS_06_FILE_PART_LEN = HEADER_POS_05_FILE_COUNT + HEADER_LEN_05_FILE_COUNT;
	
	/**
	 * Static blocks run after the field initializers above, so HEADER_LEN and FILE_HEADER_LEN end
	 * up as the sums of the widths, 85 and 25.
	 */
	static
	{
		HEADER_LEN =		(
								HEADER_LEN_01_PROTOCOL + 
								HEADER_LEN_02_MSG_TYPE + 
								HEADER_LEN_03_JSON_CHARSET +
								HEADER_LEN_04_JSON_PART_LEN +
								HEADER_LEN_05_FILE_COUNT +
								HEADER_LEN_06_FILE_PART_LEN
							);
		FILE_HEADER_LEN =	(
								FILE_HEADER_LEN_01_TAG + 
								FILE_HEADER_LEN_02_HEADER_LEN + 
								FILE_HEADER_LEN_03_BODY_LEN
							);
	}
}
