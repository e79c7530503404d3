/*
 * Spreads one table of fixed-layout records over several chunk files named "<id>.<n>.yldb2" in one
 * directory, each opened as a YLDB, and lets callers address a record by one global position.
 * Setup goes through launchFileSystem, which opens the existing chunks, or first builds them with
 * create from a create-query file. It fills the shared YLDB2Schema with chunk count, chunk size,
 * total records and record layout. Each position-based accessor then asks the schema to split the
 * position into a chunk index and an offset, and forwards the call to that chunk's YLDB. One of
 * launchFileSystem or create must run first: until then yldbChunks is null, and the schema's
 * totalCount of -1 makes each position-based accessor log and fail.
 */
package bririvio.db;

import java.io.File;
import java.io.FilenameFilter;

import bririvio.queue.RecordBlueprint;
import bririvio.template.ErrorMsg;
import bririvio.util.Debug;
import bririvio.util.Filex;
import bririvio.util.Util;

public class YLDB2 extends ErrorMsg {

		/**
		 * Shared sizing state: launchFileSystem and create fill it, and each accessor reads it
		 * through calPosition.
		 */
		YLDB2Schema schema = new YLDB2Schema();
		/**
		 * Indexed by chunk number n of "<id>.<n>.yldb2"; after launch or create its length matches
		 * the schema's divCount.
		 */
		YLDB[] yldbChunks;
		
		public YLDB2(final String path, String db_id) {
				schema.setDatabasePath(path);
				schema.setDatabaseID(db_id);
		}

		
		/**
		 * Returns true only when every chunk from 0 up to the highest number found loads; returns
		 * false on an unreadable directory, a failed create, a failed chunk load or any exception.
		 */
		public boolean launchFileSystem(String create_query_file) {
				try {
						File f = new File(schema.getDatabasePath());
						String[] files = f.list(new FilenameFilter() {
								@Override
								public boolean accept(File dir, String name) {
										// Only this ID's own chunk files, "<id>.<n>.yldb2".
										if (name.startsWith(schema.databaseID + ".") && name.endsWith(".yldb2")) 
												return true;
										return false;
								}
						});
						// File.list returns null when the path is not a directory or cannot be
						// read.
						if (files == null) {
								Debug.log("can't access dir=%s", schema.getDatabasePath());
								return false;
						}
						if (files.length < 1) {
								// No chunk files yet: the create query text is read from
								// create_query_file, and create writes a fresh set of chunks.
								boolean b_res = create(Filex.getText(create_query_file) );
								if (! b_res) {
										setErrMsg("can't create yldb2.");
										return false;
								}
								// Listed again because the earlier array was empty and create has
								// just written new files.
								files = f.list(new FilenameFilter() {
										@Override
										public boolean accept(File dir, String name) {
												if (name.startsWith(schema.databaseID + ".") && name.endsWith(".yldb2")) 
														return true;
												return false;
										}
								});
						}
						// Highest chunk number seen; e.g. x.0.yldb2 to x.9.yldb2 give 9, while
						// xy.0.yldb2 never passes the filter for ID x.
						int max = 0; 
						for (String name : files) {
								String[] arrs = Util.explode(name, ".");
								// Only names that split into at least three dot-separated pieces,
								// with the ID as the first piece, are counted.
								if (arrs.length >= 3 && schema.getDatabaseID().equals(arrs[0])) {
										int n = Util.atoi(arrs[1]);
										// A negative chunk number is logged and skipped, so it
										// cannot lower the count.
										if (n < 0) {
												Debug.log("invalid yldb2 dir=%s, file=%s", schema.getDatabasePath(), schema.getDatabaseID());
												continue;
										}
										if (max < n) 
												max = n;
								}
						}
						// Chunk count is the highest number plus one, so 0..9 gives 10; every
						// index in between is opened, whether or not its file was listed.
						max++;
						yldbChunks = new YLDB[max];
						// setDivCount recalculates chunkSize from the current totalCount;
						// setTotalCount below replaces that value once the real sum is known.
						schema.setDivCount(max);
						int record_count = 0;
						for (int i = 0; i < max; i ++) {
								yldbChunks[i] = new YLDB(schema.getFullFileName(i));
								// One failing chunk aborts the launch; chunks loaded before it
								// stay in yldbChunks.
								if (! yldbChunks[i].load() ) 
										return false;
								record_count += yldbChunks[i].recordsCount();
						}
						// Chunk 0's layout is taken for the whole database.
						schema.setRecordBlueprint(yldbChunks[0].getRecordBlueprint() );
						// The summed count resets chunkSize, e.g. 10 chunks of 100 records give
						// total 1000 and chunkSize 100, so global position 250 lands in chunk 2 at
						// offset 50.
						schema.setTotalCount(record_count);
						return true;
				} catch (Exception e) {
						// The exception is printed, then control falls through to return false.
						e.printStackTrace();
				}
				return false;
		}
		
		
		public RecordBlueprint getRecordBlueprint() {
				return schema.getRecordBlueprint();
		}
		
		
		/**
		 * Sum of the chunks' record counts after launch, INITIAL_SIZE after create alone, and -1
		 * before either.
		 */
		public int recordsCount() {
				return schema.getTotalCount();
		}
		

		/**
		 * Parses a create query, builds the field layout and creates divCount chunk files of
		 * INITIAL_SIZE / divCount records each, rounded up, e.g. 1000 / 10 gives 100 per file.
		 * Returns false on a parse error, any chunk failure or any exception; files already
		 * created stay on disk.
		 */
		public boolean create(String query) {
				try {
						// A negative parse result means the query was rejected.
						YLDBCreateParser p = new YLDBCreateParser();	
						if (p.parse(query) < 0) {
								return false;
						}
						RecordBlueprint blueprint = new RecordBlueprint();
						blueprint.updateWithFields(p.getFields() );
						schema.setRecordBlueprint(blueprint);
						// Sets the record total and, through setTotalCount, the chunk size, using
						// the current divCount, which is 10 by default.
						schema.setTotalCount(Util.atoi(p.getProperty("INITIAL_SIZE")) );
						yldbChunks = new YLDB[schema.getDivCount()];
						for (int i=0; i<schema.getDivCount(); i++) {
								String filename = schema.getFullFileName(i);
								YLDB yldb = new YLDB(filename);
								// Each chunk gets chunkSize slots, so rounding up can give more
								// slots than INITIAL_SIZE, e.g. 1005 gives 10 chunks of 101, or
								// 1010 slots.
								boolean b_res = yldb.create(blueprint.getFields(), schema.getChunkSize() );
								if (! b_res) {
										Debug.log("can't create yldb. fname=%s, err=%s", filename, yldb.getErrMsg());
										return false;
								}
								yldbChunks[i] = yldb;
						}
						return true;
				}catch (Exception e) {
						return false;
				}
		}

		
		/**
		 * Every accessor follows one pattern: calPosition splits pos into chunk and offset, e.g.
		 * chunkSize 100 and pos 250 give chunk 2 at offset 50. A pos outside 0 to totalCount-1 is
		 * logged and answered with -1, or with null or false where the return type needs it, so a
		 * stored -1 looks the same as that failure.
		 */
		public int getInt(int pos, String field_name) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return -1;
				}
				return yldbChunks[y2pos.chunkPos()].getInt(y2pos.posInChunk(), field_name); 
		}

		public long getLong(int pos, String field_name) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return -1;
				}
				return yldbChunks[y2pos.chunkPos()].getLong(y2pos.posInChunk(), field_name); 
		}

		public double getDouble(int pos, String field_name) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return -1;
				}
				return yldbChunks[y2pos.chunkPos()].getDouble(y2pos.posInChunk(), field_name); 
		}

		/**
		 * Declared double, so the chunk's getFloat result reaches the caller as a double.
		 */
		public double getFloat(int pos, String field_name) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return -1;
				}
				return yldbChunks[y2pos.chunkPos()].getFloat(y2pos.posInChunk(), field_name); 
		}

		public long getDate(int pos, String field_name) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return -1;
				}
				return yldbChunks[y2pos.chunkPos()].getDate(y2pos.posInChunk(), field_name); 
		}

		/**
		 * An out-of-range position gives null here rather than -1.
		 */
		public String getString(int pos, String field_name) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return null;
				}
				return yldbChunks[y2pos.chunkPos()].getString(y2pos.posInChunk(), field_name);  
		}

		/**
		 * The OnCache setters forward to the chunk's OnCache variants; saveCacheData2Disk below
		 * calls each chunk's saveCacheData2Disk.
		 */
		public int setIntOnCache(int pos, String field_name, int val) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return -1;
				}
				return yldbChunks[y2pos.chunkPos()].setIntOnCache(y2pos.posInChunk(), field_name, val); 
		}

		public int setLongOnCache(int pos, String field_name, long val) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return -1;
				}
				return yldbChunks[y2pos.chunkPos()].setLongOnCache(y2pos.posInChunk(), field_name, val); 
		}

		public int setDoubleOnCache(int pos, String field_name, double val) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return -1;
				}
				return yldbChunks[y2pos.chunkPos()].setDoubleOnCache(y2pos.posInChunk(), field_name, val); 
		}
		
		public int setFloatOnCache(int pos, String field_name, float val) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return -1;
				}
				return yldbChunks[y2pos.chunkPos()].setFloatOnCache(y2pos.posInChunk(), field_name, val); 
		}

		
		public int setDateOnCache(int pos, String field_name, long val) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return -1;
				}
				return yldbChunks[y2pos.chunkPos()].setDateOnCache(y2pos.posInChunk(), field_name, val); 
		}
		
		public int setStringOnCache(int pos, String field_name, String val) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return -1;
				}
				return yldbChunks[y2pos.chunkPos()].setStringOnCache(y2pos.posInChunk(), field_name, val);  
		}

		/**
		 * Stores val.toString(); a null val throws NullPointerException before any position check.
		 */
		public int setStringOnCache(int pos, String field_name, Object val) {
				return setStringOnCache(pos, field_name, val.toString());
		}
		
		
		/**
		 * The plain setters forward to the chunk's setters of the same name, with the same -1 for
		 * a rejected position.
		 */
		public int setInt(int pos, String field_name, int val) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return -1;
				}
				return yldbChunks[y2pos.chunkPos()].setInt(y2pos.posInChunk(), field_name, val); 
		}

		public int setLong(int pos, String field_name, long val) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return -1;
				}
				return yldbChunks[y2pos.chunkPos()].setLong(y2pos.posInChunk(), field_name, val); 
		}

		public int setDouble(int pos, String field_name, double val) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return -1;
				}
				return yldbChunks[y2pos.chunkPos()].setDouble(y2pos.posInChunk(), field_name, val); 
		}
		
		public int setFloat(int pos, String field_name, float val) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return -1;
				}
				return yldbChunks[y2pos.chunkPos()].setFloat(y2pos.posInChunk(), field_name, val); 
		}

		
		public int setDate(int pos, String field_name, long val) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return -1;
				}
				return yldbChunks[y2pos.chunkPos()].setDate(y2pos.posInChunk(), field_name, val); 
		}
		
		public int setString(int pos, String field_name, String val) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return -1;
				}
				return yldbChunks[y2pos.chunkPos()].setString(y2pos.posInChunk(), field_name, val);  
		}

		/**
		 * Same toString conversion as the OnCache overload, so a null val throws here too.
		 */
		public int setString(int pos, String field_name, Object val) {
				return setString(pos, field_name, val.toString() );
		}
		
		/**
		 * A rejected position gives false here, not -1.
		 */
		public boolean clearRecord(int pos) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return false;
				}
				return yldbChunks[y2pos.chunkPos()].clearRecord(y2pos.posInChunk()); 
		}
		
		public int setRecord(int pos, byte[] buff) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return -1;
				}
				return yldbChunks[y2pos.chunkPos()].setRecord(y2pos.posInChunk(), buff); 
		}
		
	
		/**
		 * Forwards to the chunk's getInfoOfData, so a rejected position gives null.
		 */
		public String getInfoData(int pos) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return null;
				}
				return yldbChunks[y2pos.chunkPos()].getInfoOfData(y2pos.posInChunk());  
		}
		
		public int getRecord(int pos, byte[] buff) {
				YLDB2Pos y2pos = schema.calPosition(pos);
				if (y2pos == null) {
						Debug.log("invalid pos=%s, schema=%s", pos, schema);
						return -1;
				}
				return yldbChunks[y2pos.chunkPos()].getRecord(y2pos.posInChunk(), buff); 
		}

		
		/**
		 * Needs launchFileSystem or create first, since it walks yldbChunks up to divCount; each
		 * chunk's result is ignored, and 0 is returned every time.
		 */
		public int saveCacheData2Disk() {
				for (int i=0; i<schema.getDivCount(); i++) {
						yldbChunks[i].saveCacheData2Disk();
				}
				return 0;
		}
		
		/**
		 * Ad hoc run: opens a database at fixed local paths and logs whether the launch succeeded.
		 */
		public static void main(String[] args) {
				YLDB2 yldb = new YLDB2("f:/temp/yldb", "nh_new");
				Debug.log("load res=%s", yldb.launchFileSystem("C:/corp/workspace/bririvio2.0/sample/yldb/create.yldb.sql") );
		}
}
