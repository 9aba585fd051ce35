package com.taldatra.psm.log.generator.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One executed SQL statement with its bound parameter values and result strings, serialized into
 * the enclosing log's JSON.
 */
public class EzMonLogSQL  implements Serializable {

	private String sql;		// 수행한 SQL문

	private String resultFileName;

	private List result = new ArrayList();

	private EzRowSetList ezRowSetList = new EzRowSetList();

	private boolean resultCutFlag = false;

	private int resultTotalCount = 0;

	private int resultCutCount = 0;

	/**
	 * Keys are 1-based Integer parameter indexes plus "MAX", the highest index, which toString
	 * casts to Integer.
	 */
	private Map pstmtParams = new HashMap();

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		if(sql != null)	{
			// Tabs, line breaks and double quotes become single spaces, runs of spaces collapse
			// and the ends are trimmed: "SELECT\t*\n FROM \"T\"" becomes "SELECT * FROM T".
			this.sql = sql.replaceAll("	", " ").replaceAll("\n", " ").replaceAll("\r", " ").replaceAll("\"", " ").replaceAll(" +", " ").trim(); 
		}else {
			this.sql = null;
		}
	}
	
	
	/**
	 * @return the resultFileName
	 */
	public String getResultFileName() {
		return resultFileName;
	}

	/**
	 * @param resultFileName the resultFileName to set
	 */
	public void setResultFileName(String resultFileName) {
		this.resultFileName = resultFileName;
	}

	/**
	 * @return the result
	 */
	public List getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(List result) {
		this.result = result;
	}
	
	/**
	 * @param result the result to add
	 */
	public void addResult(String result) {
		this.result.add(result);
	}

	// 보조 스토리지 파일에 저장할 문자열을 만든다.
	public String toString() {

		// 값은 sql 필드를 바꾸지 않고 복사본에 넣는다. 다음 ?는 넣은 값 뒤에서 찾으므로, 값 안의 ?는 그대로 남는다.
		String boundSql = this.sql;
		if(pstmtParams.get("MAX") != null){
			int maxCnt = (Integer)pstmtParams.get("MAX");
			int from = 0;
			for(int idx = 1 ; idx <= maxCnt; idx++){
				Object object = pstmtParams.get(idx);
				String value;
				if(object == null){
					// An index with no recorded value is shown as #VALUE#. Strings are wrapped in
					// single quotes; other values use their string form.
					value = "#VALUE#";
				}else{
					if(object instanceof String){
						value = "'"+object+"'";
					}else{
						value = object+"";
					}
				}
				// Substitution stops when the ? marks run out. For "a=? and b=?" with 1="x?" and
				// 2=5, the result is "a='x?' and b=5".
				int at = boundSql.indexOf('?', from);
				if(at < 0){
					break;
				}
				boundSql = boundSql.substring(0, at) + value + boundSql.substring(at + 1);
				from = at + value.length();
			}
		}

		EzString sb = new EzString();

		// SQL문, 바인딩 값, 결과 문자열의 " 와 \ 는 escapeJson으로 JSON 문자열 안에 넣는다.
		sb.append("{\"sql\":\"" + EzString.escapeJson(boundSql) + "\"");
		// The counts and the flag are written as quoted strings, not JSON numbers or booleans.
		sb.append(",\"resultCutFlag\":\"" + this.resultCutFlag + "\"");
		sb.append(",\"resultCutCount\":\"" + this.resultCutCount + "\"");
		sb.append(",\"resultTotalCount\":\"" + this.resultTotalCount + "\"");

		sb.append(",\"result\":");
		sb.append("[");
		for(int i = 0; i < this.result.size(); i++) {
			if(i != 0) {
				sb.append(",");
			}
			// A null result entry is written as the text "null".
			sb.append("\""+EzString.escapeJson(String.valueOf(this.result.get(i)))+"\"");
		}
		sb.append("]");

		sb.append("}");

		return sb.toString();
	}

	public EzRowSetList getEzRowSetList() {
		return this.ezRowSetList;
	}

	/**
	 * @param ezRowSetList the ezRowSetList to set
	 */
	public void setEzRowSetList(EzRowSetList ezRowSetList) {
		this.ezRowSetList = ezRowSetList;
	}

	/**
	 * @return the resultCutFlag
	 */
	public boolean isResultCutFlag() {
		return resultCutFlag;
	}

	/**
	 * @param resultCutFlag the resultCutFlag to set
	 */
	public void setResultCutFlag(boolean resultCutFlag) {
		this.resultCutFlag = resultCutFlag;
	}

	/**
	 * @return the resultTotalCount
	 */
	public int getResultTotalCount() {
		return resultTotalCount;
	}

	/**
	 * @param resultTotalCount the resultTotalCount to set
	 */
	public void setResultTotalCount(int resultTotalCount) {
		this.resultTotalCount = resultTotalCount;
	}

	/**
	 * @return the resultCutCount
	 */
	public int getResultCutCount() {
		return resultCutCount;
	}

	/**
	 * @param resultCutCount the resultCutCount to set
	 */
	public void setResultCutCount(int resultCutCount) {
		this.resultCutCount = resultCutCount;
	}

	public Map getPstmtParams(){
		return this.pstmtParams;
	}


}
