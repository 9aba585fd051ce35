package com.taldatra.psm.log.generator.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EzDataBasket {
	// 요청 쓰레드들과 커맨드 서버 쓰레드가 함께 쓰므로, 하나의 concurrent map을 두고 비울 때도 바꾸지 않는다.
	private static final Map dataMap = new ConcurrentHashMap();

	/**
	 * Keeps the first entry for a key, and later calls with the same key are ignored.
	 */
	public static void setData(Object key, String requestUrl) {
		if (!dataMap.containsKey(key)) {			
			EzMonLog ezMonLog = new EzMonLog();
			ezMonLog.setReqUrl(requestUrl);
			dataMap.put(key, ezMonLog);
		}
	}

	/**
	 * Returns null when the key was never set, was removed, or was cleared.
	 */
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
		dataMap.clear();
	}
}
