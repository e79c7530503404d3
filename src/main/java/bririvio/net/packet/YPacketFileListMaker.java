package bririvio.net.packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * YPacket.Send 로 보낼 파일 정보와 내용을 같은 순서로 모은다.
 */
public class YPacketFileListMaker {
	List<Map<String, String>> fileInfoList = new ArrayList<Map<String, String>>();
	List<byte[]> fileStreamList = new ArrayList<byte[]>();

	/**
	 * @param stream 파일 내용
	 * @param name 파일 이름
	 * @return 담긴 개수
	 */
	public int addStream(byte[] stream, String name) {
		Map<String, String> info = new HashMap<String, String>();
		info.put(YPacketFileField.NAME, name);
		fileInfoList.add(info);
		fileStreamList.add(stream);
		return fileInfoList.size();
	}

	public List<Map<String, String>> getFileInfoList() {
		return fileInfoList;
	}

	public List<byte[]> getFileStreamList() {
		return fileStreamList;
	}
}
