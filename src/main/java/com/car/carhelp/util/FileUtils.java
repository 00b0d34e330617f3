/*
 * File helpers for deleting by path, summing the bytes of a file or directory tree, and turning a
 * byte count into short text with a unit.
 */
package com.car.carhelp.util;

import java.io.File;
import java.text.DecimalFormat;

public class FileUtils {

	/**
	 * A null path is ignored and the delete result is discarded, so a missing file or non-empty
	 * directory gives no notice.
	 */
	public static void deleteFile2(String path) {
		if (path != null) {
			new File(path).delete();
		}
	}

	/**
	 * 目录(或文件)的总字节数；不存在时为0
	 */
	public static long getDirSize(File dir) {
		if (dir == null || !dir.exists()) {
			return 0;
		}
		if (!dir.isDirectory()) {
			return dir.length();
		}
		long size = 0;
		File[] files = dir.listFiles();
		// listFiles returns null for an unreadable directory, which then counts as zero; nested
		// directories are summed by recursion.
		if (files != null) {
			for (File file : files) {
				size += getDirSize(file);
			}
		}
		return size;
	}

	public static String formatFileSize(long fileS) {
		DecimalFormat df = new DecimalFormat("#.00");
		// Each branch divides by the unit below its bound: 1536 bytes gives 1.50KB, 500 gives
		// 500B, and zero alone gives lowercase "0kb".
		if (fileS == 0) {
			return "0kb";
		} else if (fileS < 1024) {
			return fileS + "B";
		} else if (fileS < 1048576) {
			return df.format((double) fileS / 1024) + "KB";
		} else if (fileS < 1073741824) {
			return df.format((double) fileS / 1048576) + "MB";
		}
		return df.format((double) fileS / 1073741824) + "G";
	}
}
