/*
 * File helpers that report failure through return values instead of exceptions. makeDir and
 * moveFile give 0, 1 or -1 codes; getText gives null and getSize -1; getCanonicalPath falls back
 * to the absolute path.
 */
package bririvio.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Filex {

	/**
	 * 디렉토리를 만든다.
	 * @return 0 이미 있거나 null, 1 생성함, -1 실패
	 */
	public static int makeDir(String dir) {
		if(dir == null) return 0;
		File f = new File(dir);
		if(f.isDirectory()) return 0;
		// mkdirs also creates missing parent directories; -1 results as well when the path exists
		// as a regular file.
		return f.mkdirs() ? 1 : -1;
	}

	public static boolean isFile(String file) {
		return file != null && new File(file).isFile();
	}

	public static boolean delete(String file) {
		return file != null && new File(file).delete();
	}

	/**
	 * 대상 화일이 있으면 바꾼다.
	 * @return 0 성공, -1 실패
	 */
	public static int moveFile(String from, String to) {
		try {
			Files.move(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return 0;
		} catch(Exception e) {
			return -1;
		}
	}

	public static String getCanonicalPath(String path) {
		File f = new File(path);
		try {
			return f.getCanonicalPath();
		} catch(Exception e) {
			return f.getAbsolutePath();
		}
	}

	/**
	 * 화일 전체를 읽는다. 실패하면 null.
	 */
	public static String getText(String file) {
		try {
			// The bytes are decoded with the platform default charset.
			return new String(Files.readAllBytes(new File(file).toPath()));
		} catch(Exception e) {
			return null;
		}
	}

	public static long getSize(String file) {
		File f = new File(file);
		// Directories and missing files give -1, so an empty file's 0 stays distinct.
		return f.isFile() ? f.length() : -1;
	}
}
