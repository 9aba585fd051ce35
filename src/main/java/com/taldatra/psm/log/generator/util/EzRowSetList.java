package com.taldatra.psm.log.generator.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * SQL문의 결과를 담는 Multi Row 정보를 List로 감싼다.
 */
public class EzRowSetList implements Serializable{

	private List ezRowSetList = new ArrayList();
	
	/**
	 * SQL 결과를 추가
	 * @param ers - EzRowSet 객체
	 */
	public void addRowSet(EzRowSet ers){
		// Rows are kept in the order they were added.
		ezRowSetList.add(ers);
	}
	
	/**
	 * SQL 결과 리스트를 반환
	 * @return 로우셋 리스트
	 */
	public List getRowSetList(){
		// The internal list itself is returned, so changes made by the caller affect this object.
		return ezRowSetList;
	}
}
