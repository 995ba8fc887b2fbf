package com.talvera.wpfs.custom;

import java.util.Map;

/**
 * The upgrade log: the device fields with the version before and after.
 */
public class RelegationLogBean extends MobileLogBean {
	int fromVersion;
	int toVersion;

	@Override
	Map<String, String> toMap() {
		Map<String, String> map = super.toMap();
		map.put("fromversion", Integer.toString(fromVersion));
		map.put("toversion", Integer.toString(toVersion));
		return map;
	}
}
