/*
 * Serializable crash report that can write itself to a file in the other-log directory on external
 * storage, read itself back, and delete that file. Every file operation does nothing when external
 * storage is not mounted. save stores the file name in the bean before writing, so a loaded copy
 * knows its own file and delete removes the right one. load rejects any class descriptor other
 * than this one and returns an empty bean when the file is missing or unreadable.
 */
package com.talvera.wpfs.custom;

import android.os.Environment;

import com.talvera.wpfs.kit.AppConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class CrashLogBean implements Serializable {
	private String imei;
	private String iccid;
	private String mac;
	private String errorText;
	private int appType;
	/**
	 * Set by save and serialized with the rest of the bean; delete builds its path from it.
	 */
	private String fileName;
	/**
	 * CrashLogDao.write sets this to true before saving.
	 */
	private boolean isSaved;

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getIccid() {
		return iccid;
	}

	public void setIccid(String iccid) {
		this.iccid = iccid;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getErrorText() {
		return errorText;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	public int getAppType() {
		return appType;
	}

	public void setAppType(int appType) {
		this.appType = appType;
	}

	/**
	 * Creates the directory if it is missing; I/O errors are printed and swallowed, so the caller
	 * cannot tell whether the write worked.
	 */
	public void save(String file) {
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File saveDir = new File(AppConstants.OTHER_LOG_DIR);
				if (!saveDir.exists()) {
					saveDir.mkdirs();
				}

				File saveFile = new File(saveDir, file);
				// Assigned before writeObject so the stored copy carries its own file name.
				fileName = file;
				FileOutputStream outStream = new FileOutputStream(saveFile);
				ObjectOutputStream os = new ObjectOutputStream(outStream);
				os.writeObject(this);
				os.close();
				outStream.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static CrashLogBean load(String file) {
		CrashLogBean crashLogBean = new CrashLogBean();
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File saveDir = new File(AppConstants.OTHER_LOG_DIR);
				if (saveDir.exists()) {
					// Unlike save, which uses File(dir, name), this path is built by
					// concatenation, so OTHER_LOG_DIR must end with a separator for both to point
					// to the same file.
					File loadFile = new File(AppConstants.OTHER_LOG_DIR + file);
					if (loadFile.exists()) {
						try (FileInputStream inputStream = new FileInputStream(
								loadFile)) {
							ObjectInputStream is = new ObjectInputStream(
									inputStream) {
								@Override
								protected Class<?> resolveClass(
										ObjectStreamClass desc)
										throws IOException, ClassNotFoundException {
									// Any other class in the stream raises InvalidClassException,
									// which the IOException handler catches, and the method then
									// returns the empty bean.
									if (!CrashLogBean.class.getName().equals(
											desc.getName())) {
										throw new InvalidClassException(
												desc.getName(), "Unexpected class");
									}
									return super.resolveClass(desc);
								}
							};
							// Replaces the empty default only when the read succeeds.
							crashLogBean = (CrashLogBean) is.readObject();
							is.close();
						}

					}
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return crashLogBean;
	}

	public boolean isSaved() {
		return isSaved;
	}

	public void setSaved(boolean isSaved) {
		this.isSaved = isSaved;
	}

	public void delete() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File saveDir = new File(AppConstants.OTHER_LOG_DIR);
			if (saveDir.exists()) {
				// Uses fileName from save or from the deserialized copy, built with the same
				// concatenation as load.
				File file = new File(AppConstants.OTHER_LOG_DIR + fileName);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

}
