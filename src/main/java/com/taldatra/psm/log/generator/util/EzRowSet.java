package com.taldatra.psm.log.generator.util;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 1개의 tuple을 가지는 Row 정보들을 List로 감싼다.
 */
public class EzRowSet implements Serializable{
	
	/**
	 * 컬럼 리스트
	 */
	private List columnList = new ArrayList(); 
	
	/**
	 * 컬럼값 추가
	 * @param obj 속성 객체
	 */
	public void addColummnValue(Object obj){
		columnList.add(obj);
	}
	
	/**
	 * 저장된 컬럼 리스트를 리턴
	 * @return
	 */
	public List getColumnList(){
		return columnList;
	}
	
	/**
	 * ResultSet 정보를 설정
	 * @param rs - ResultSet 객체
	 * @param columnCnt - ResultSet 컬럼 개수
	 */
	public void setResultSet(ResultSet rs,int columnCnt){
		try {
			// JDBC columns are numbered from 1, which is why the loop runs from 1 to columnCnt.
			for(int i=1; i <= columnCnt; i++){
				Object value = rs.getObject(i);
				// Only String, Integer, Long, Double and Float values are kept. Nulls and other
				// types are dropped, so list positions may not line up with column numbers.
				if(value instanceof String
						|| value instanceof Integer
						|| value instanceof Long
						|| value instanceof Double
						|| value instanceof Float){
					columnList.add(value);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

}
