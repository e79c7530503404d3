package bririvio.net.packet;

/**
 * YPacket 파일 정보 map 의 key.
 */
public class YPacketFileField {
	/** 보낼 파일의 경로 */
	public static final String FILEPATH = "FILEPATH";
	/** 파일 이름 */
	public static final String NAME = "NAME";
	/** 파일 내용의 길이 */
	public static final String LENGTH = "LENGTH";
	/** 받은 packet 안에서 파일 내용의 위치 */
	public static final String OFFSET = "OFFSET";
}
