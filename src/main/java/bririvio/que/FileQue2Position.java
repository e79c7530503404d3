/*
 * Holds a file-queue index and an offset as one mutable pair; set replaces both together, and
 * toString labels the offset as fileQuePosition.
 */
package bririvio.que;

public class FileQue2Position {
	int fileQueIndex = 0;
	int offset = 0;

	public FileQue2Position(int file_que_index, int offset) {
		this.fileQueIndex = file_que_index;
		this.offset = offset;
	}


	public int getFileQueIndex() {
		return this.fileQueIndex;
	}

	public int getOffset() {
		return this.offset;
	}


	public void set(int file_que_idx, int offset) {
		this.fileQueIndex = file_que_idx;
		this.offset = offset;
	}

	@Override
	public String toString() {
		return new StringBuilder("FileQue2Position [fileQueIndex=")
			.append(fileQueIndex).append(", fileQuePosition=")
			.append(offset).append("]").toString();
	}
}
