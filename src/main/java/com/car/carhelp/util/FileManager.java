/*
 * Gives the path of the carhelp folder at the root of external storage; nothing is created on
 * disk.
 */
package com.car.carhelp.util;

import android.os.Environment;

import java.io.File;

public class FileManager {

	/**
	 * 应用保存文件的目录(以分隔符结尾)
	 */
	public static String getSaveFilePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "carhelp"
				+ File.separator;
	}
}
