/*
 * Carries the device fields that LogUtility fills and sends, with toMap giving the server's field
 * names. When a send fails, save serializes the whole bean, file name and saved flag included,
 * into OTHER_LOG_DIR; load reads it back and delete removes that file after a later send succeeds.
 */
package com.talvera.wpfs.custom;

import android.os.Environment;

import com.talvera.wpfs.kit.AppConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The device log, kept in OTHER_LOG_DIR with Java serialization while it could not be sent.
 */
public class MobileLogBean implements Serializable {
	String imei;
	String iccid;
	String mac;
	String model;
	String osVersion;
	String appVersion;
	int appType;
	/**
	 * Set only by save, and serialized with the bean, so a loaded copy still knows which file
	 * delete must remove.
	 */
	private String fileName;
	/**
	 * Serialized as well; MobileLogTask sets it before saving, so a loaded copy reads as saved.
	 */
	private boolean isSaved;

	/** The fields as the server takes them. */
	Map<String, String> toMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("imei", imei);
		map.put("iccid", iccid);
		map.put("mac", mac);
		map.put("model", model);
		map.put("osversion", osVersion);
		map.put("appversion", appVersion);
		map.put("apptype", Integer.toString(appType));
		return map;
	}

	public boolean isSaved() {
		return isSaved;
	}

	public void setSaved(boolean isSaved) {
		this.isSaved = isSaved;
	}

	/**
	 * Writes only while external storage is mounted.
	 */
	public void save(String file) {
		// When storage is not mounted nothing is written and fileName keeps its old value.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return;
		}
		// Set before writeObject so the written copy carries its own file name.
		fileName = file;
		File saveDir = new File(AppConstants.OTHER_LOG_DIR);
		// Creates any missing parent folders; an existing folder is left as is.
		saveDir.mkdirs();
		try (ObjectOutputStream os = new ObjectOutputStream(
				new FileOutputStream(new File(saveDir, file)))) {
			os.writeObject(this);
		} catch (IOException e) {
			// A write failure is only printed; the caller is not told.
			e.printStackTrace();
		}
	}

	/**
	 * Never null: a missing or unreadable file gives a bean with default fields. Only
	 * MobileLogBean may be resolved from the stream.
	 */
	public static MobileLogBean load(String file) {
		// Concatenation gives the same path save uses, since OTHER_LOG_DIR ends with a separator.
		File loadFile = new File(AppConstants.OTHER_LOG_DIR + file);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				&& loadFile.exists()) {
			try (ObjectInputStream is = new ObjectInputStream(new FileInputStream(loadFile)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// Any other class name, a subclass such as RelegationLogBean included, throws
					// and ends in the default bean below.
					if (!MobileLogBean.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class");
					}
					return super.resolveClass(desc);
				}
			}) {
				return (MobileLogBean) is.readObject();
			} catch (IOException | ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Reached when storage is unmounted, the file is absent or the read failed.
		return new MobileLogBean();
	}

	public void delete() {
		if (fileName != null) {
			// Without a saved file name nothing is deleted; the result of the delete is not
			// checked.
			new File(AppConstants.OTHER_LOG_DIR + fileName).delete();
		}
	}
}
