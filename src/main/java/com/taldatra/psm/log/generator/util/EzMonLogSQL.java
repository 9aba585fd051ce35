package com.taldatra.psm.log.generator.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class EzMonLogSQL  implements Serializable {

	private String sql;		// 수행한 SQL문

	private String resultFileName;

	private List result = new ArrayList();

	private EzRowSetList ezRowSetList = new EzRowSetList();

	private boolean resultCutFlag = false;

	private int resultTotalCount = 0;

	private int resultCutCount = 0;

	private Map pstmtParams = new HashMap();

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		if(sql != null)	{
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

		if(pstmtParams.get("MAX") != null){
			int maxCnt = (Integer)pstmtParams.get("MAX");
			for(int idx = 1 ; idx <= maxCnt; idx++){
				Object object = pstmtParams.get(idx);
				if(object == null){
					this.sql = this.sql.replaceFirst("\\?", "#VALUE#");
				}else{
					if(object instanceof String){
						this.sql = this.sql.replaceFirst("\\?", Matcher.quoteReplacement("'"+object+"'"));
					}else{
						this.sql = this.sql.replaceFirst("\\?", Matcher.quoteReplacement(object+""));
					}
				}
			}
		}

		EzString sb = new EzString();

		sb.append("{\"sql\":\"" + this.sql + "\"");
		sb.append(",\"resultCutFlag\":\"" + this.resultCutFlag + "\"");
		sb.append(",\"resultCutCount\":\"" + this.resultCutCount + "\"");
		sb.append(",\"resultTotalCount\":\"" + this.resultTotalCount + "\"");

		sb.append(",\"result\":");
		sb.append("[");
		for(int i = 0; i < this.result.size(); i++) {
			if(i != 0) {
				sb.append(",");
			}
			sb.append("\""+this.result.get(i)+"\"");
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
