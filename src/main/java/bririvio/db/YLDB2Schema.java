/*
 * Keeps the directory, ID, record layout and sizing of a chunked database. It recalculates
 * chunkSize whenever totalCount or divCount changes, and turns a global record position into a
 * chunk index and an offset.
 */
package bririvio.db;

import bririvio.queue.RecordBlueprint;

class YLDB2Schema {

		/**
		 * Stays -1 until set, so calPosition rejects every position before a load or create.
		 */
		int totalCount = -1;
		/**
		 * Default chunk count used by create; launchFileSystem replaces it with the highest chunk
		 * number plus one.
		 */
		int divCount = 10;
		int chunkSize = -1;
		RecordBlueprint recordBlueprint;
		String databasePath;
		String databaseID;
		
		public YLDB2Schema() {
		}

		public String getDatabasePath() {
				return databasePath;
		}

		public void setDatabasePath(String databasePath) {
				this.databasePath = databasePath;
		}

		public String getDatabaseID() {
				return databaseID;
		}

		public void setDatabaseID(String databaseID) {
				this.databaseID = databaseID;
		}
		
		/**
		 * e.g. path /d, ID x and i 3 give /d/x.3.yldb2.
		 */
		public String getFullFileName(int i) {
				return new StringBuilder()
									.append(getDatabasePath())
									.append("/")
									.append(getDatabaseID() ) 
									.append(".") 
									.append(i) 
									.append(".yldb2").toString();
		}

		public int getTotalCount() {
				return totalCount;
		}
		
		/**
		 * Rounded up, so divCount chunks hold every record, e.g. 1005 / 10 gives 101 and 5 / 10
		 * gives 1. A zero divCount throws here and is swallowed, leaving the previous value.
		 */
		void calChunkSize() {
				try {
						chunkSize = (totalCount + divCount - 1) / divCount;
				} catch (Exception e) {
				}
		}

		public void setTotalCount(int totalCount) {
				this.totalCount = totalCount;
				calChunkSize();
		}

		public int getDivCount() {
				return divCount;
		}

		public void setDivCount(int divCount) {
				this.divCount = divCount;
				calChunkSize();
		}

		public int getChunkSize() {
				return chunkSize;
		}

		/**
		 * Sets chunkSize directly; the next setTotalCount or setDivCount overwrites it.
		 */
		public void setChunkSize(int chunkSize) {
				this.chunkSize = chunkSize;
		}

		public RecordBlueprint getRecordBlueprint() {
				return recordBlueprint;
		}

		public void setRecordBlueprint(RecordBlueprint recordBlueprint) {
				this.recordBlueprint = recordBlueprint;
		}

		public String toString() {
				return new StringBuilder().append("YLDB2Schema [totalCount=").append(totalCount).append(", divCount=")
						.append(divCount).append(", chunkSize=").append(chunkSize).append(", databasePath=").append(databasePath)
						.append(", databaseID=").append(databaseID).append("]").toString();
		}
		
		/**
		 * Valid positions run from 0 to totalCount-1; e.g. chunkSize 101 and pos 250 give chunk 2
		 * at offset 48.
		 */
		YLDB2Pos calPosition(int pos) {
				if (pos < 0 || pos >=totalCount)
						return null;
				return new YLDB2Pos(pos / chunkSize, pos % chunkSize); 
		}
}
