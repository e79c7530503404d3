/*
 * Holds a chunk index and the record offset inside that chunk, as built by
 * YLDB2Schema.calPosition.
 */
package bririvio.db;

class YLDB2Pos {

	int chunkPos;
	int posInChunk;
	
	public YLDB2Pos(int chunkPos, int posInChunk) {
			this.chunkPos = chunkPos;
			this.posInChunk = posInChunk;
	}

	int chunkPos() {
			return chunkPos;
	}
	
	int posInChunk() {
			return posInChunk;
	}
	
	public String toString() {
			return String.format("%s : %s", chunkPos(), posInChunk() );
	}
	
	

}
