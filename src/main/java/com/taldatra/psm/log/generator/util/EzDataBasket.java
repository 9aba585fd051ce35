package com.taldatra.psm.log.generator.util;

import java.util.HashMap;
import java.util.Map;

public class EzDataBasket {
	private static Map dataMap = new HashMap();

	public static void setData(Object key, String requestUrl) {
		if (!dataMap.containsKey(key)) {			
			EzMonLog ezMonLog = new EzMonLog();
			ezMonLog.setReqUrl(requestUrl);
			dataMap.put(key, ezMonLog);
		}
	}

	public static EzMonLog getData(Object key) {
		EzMonLog ezMonLog = (EzMonLog) dataMap.get(key);
		return ezMonLog;
	}

	public static void removeData(Object key) {
		dataMap.remove(key);
	}

	public static int size() {
		return dataMap.size();
	}

	public static void clearData() {
		dataMap = new HashMap();
	}
}
