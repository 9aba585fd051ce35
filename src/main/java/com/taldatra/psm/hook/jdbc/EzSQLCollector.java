/*
 * Receives the calls injected into JDBC classes and builds, per thread, a record of each executed
 * SQL text with its bound parameters, column names and the row values that were read. initSQLList
 * opens a capture, addSQL and addParam fill the current record, and execute moves it into the
 * thread's list and starts a fresh one. The getValue overloads fill a column-to-value map that
 * rs_next turns into an EzRowSet on the last recorded statement. removePopSQList hands back the
 * list and ends the capture.
 */
package com.taldatra.psm.hook.jdbc;

import com.taldatra.psm.log.generator.util.EzLogger;
import com.taldatra.psm.log.generator.util.EzMonLogSQL;
import com.taldatra.psm.log.generator.util.EzRowSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps per-thread SQL capture state, keyed by thread id, in synchronized maps that all
 * application threads share.
 */
public class EzSQLCollector {

	/**
	 * Holds each thread's current record: the statement prepared but not yet executed.
	 */
	private static Map<Long, EzMonLogSQL> nowSession = Collections.synchronizedMap(new HashMap<Long, EzMonLogSQL>());
	/**
	 * Holds each thread's executed records in order; the last one receives the column names and
	 * rows.
	 */
	private static Map<Long, List<EzMonLogSQL>> sessionSqlList = Collections.synchronizedMap(new HashMap<Long, List<EzMonLogSQL>>());
	/**
	 * Holds the values of the row being read, keyed by the getter's argument, which is the column
	 * label.
	 */
	private static Map<Long, Map<Object, String>> nowSessionResult = Collections.synchronizedMap(new HashMap<Long, Map<Object, String>>());

	public EzSQLCollector() {
	}

	public static EzMonLogSQL getNowSessionObj(){

		return nowSession.get(Thread.currentThread().getId());

	}

	/**
	 * A fresh record is installed even when none existed, so on a thread never initialized this
	 * returns null but leaves a record behind.
	 */
	private static EzMonLogSQL popNowSessionObj(){

		EzMonLogSQL sessionObj = nowSession.remove(Thread.currentThread().getId());
		nowSession.put(Thread.currentThread().getId(), new EzMonLogSQL());
		return sessionObj;

	}

	public static void addSessionSqlObj(EzMonLogSQL logSQL){
		List<EzMonLogSQL> list = sessionSqlList.get(Thread.currentThread().getId());
		if(list == null) {

			// A missing list means no capture is open, so the record is dropped.
			return;
		}
		list.add(logSQL);
	}

	public static EzMonLogSQL getLastSessionSqlObj(){
		List<EzMonLogSQL> list = sessionSqlList.get(Thread.currentThread().getId());
		if(list  == null || list.size() == 0) {
			return null;
		}
		return list.get(list.size() -1);
	}

	public static void addSQL(Object[] objs) {

		EzMonLogSQL sessionObj = getNowSessionObj();
		if(sessionObj == null) {

			return;
		}
		
		if(objs  != null && objs.length > 0) {
			if(objs[0] instanceof String) {
				// A later prepareStatement before execute overwrites this, so the last one wins.
				sessionObj.setSql((String)objs[0]);
			}
		}
	}

	public static void addParam(Object[] objs) {

		
		// Only two-argument setters with an int index are recorded, keyed by that index, e.g.
		// setInt(1, 5) puts 1 → 5.
		if(objs  == null || !(objs.length == 2)) {

			return;
		}
		if(objs[0] instanceof Integer) {
			EzMonLogSQL sessionObj = getNowSessionObj();
			if(sessionObj == null) {
				return;
			}
			sessionObj.getPstmtParams().put(objs[0], objs[1]);
		}
	}

	public static void getValue(Object[] args, Object value) {

		EzMonLogSQL nObj = getNowSessionObj();
		if(nObj == null) {

			return;
		}


		long threadId = Thread.currentThread().getId();

		// The map exists only after rs_next has seen a row, so values read before the first true
		// next are ignored.
		Map<Object, String> map = nowSessionResult.get(threadId);
		if (map == null) {
			return;
		}


		if(value == null) {
			// A null column value is stored as the text "null".
			map.put(args[0] , "null");
		} else if(value instanceof String) {
			String s = (String) value;
			
			map.put(args[0] , s);
		} else {

			String s = value.toString();
			map.put(args[0] , s);
		}
		printStack2(new String[]{ args[0]+"", value+""});
	}

	public static void getValueLong(Object[] args, long value) {

		// The long argument makes the exact-match getValue(Object[], long) overload run, not the
		// Object one.
		getValue(args, value);
	}
	public static void getValue(Object[] args, long value) {

		EzMonLogSQL nObj = getNowSessionObj();
		if(nObj == null) {

			return;
		}


		long threadId = Thread.currentThread().getId();

		Map<Object, String> map = nowSessionResult.get(threadId);
		if (map == null) {
			return;
		}


		map.put(args[0] , value+"");
	}
	
	public static void getValue(Object[] args, int value) {

		EzMonLogSQL nObj = getNowSessionObj();
		if(nObj == null) {

			return;
		}


		long threadId = Thread.currentThread().getId();

		Map<Object, String> map = nowSessionResult.get(threadId);
		if (map == null) {
			return;
		}


		map.put(args[0] , value+"");
		printStack2(new String[]{ args[0]+"", value+""});
	}

	public static void rs_next(ResultSet rs, boolean rsResult) {

		EzMonLogSQL nObj = getNowSessionObj();
		if(nObj == null) {

			return;
		}


		printStack2();
		EzMonLogSQL lastSqlObj = getLastSessionSqlObj();

		try {
			// Only prepared statements are recorded (addSQL hooks prepareStatement), so the rows of
			// another statement's result set are not stored under the last recorded SQL, and the
			// values read from them are dropped with the row map.
			if(!(rs.getStatement() instanceof PreparedStatement)) {
				nowSessionResult.remove(Thread.currentThread().getId());
				return;
			}

			// Column names are gathered once, from the first next on a result whose recorded
			// statement has no columns yet.
			if(lastSqlObj != null && lastSqlObj.getResult().size() == 0) {
				printStack2();
				ResultSetMetaData rsmd = rs.getMetaData();
				int count = rsmd.getColumnCount();
				for(int i=1;i<=count; i++){
					String columnName = rsmd.getColumnName(i);
					lastSqlObj.getResult().add(columnName);

				}				
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if(rsResult) {

			Map<Object, String> map ;
			
			long threadId = Thread.currentThread().getId();
			
			map = nowSessionResult.get(threadId);

			// The first true next only creates an empty map, and the getters that follow fill it.
			if (map == null) {				
				map = new HashMap<Object, String>();
				nowSessionResult.put(threadId, map);
				printStack2();
			} else {


				EzMonLogSQL sessionObj = getLastSessionSqlObj();
				if(sessionObj  == null) {

					return ;
				}
				printStack2();

				boolean hasValue = !map.isEmpty();

				if(hasValue) {


					List result = sessionObj.getResult();
					EzRowSet row = new EzRowSet();
					// Values are looked up by the metadata column name, so a getter called with a
					// different label leaves that column null. For SELECT id, name where
					// getString("id") returned "1", the row is ["1", value of name].
					for(int i = 0; i < result.size(); i++) {

						String columnName = (String) result.get(i);
						String value = map.get(columnName + "");


						row.addColummnValue(value);
						printStack2(new String[]{ columnName +"", value +""});
					}
					if(row.getColumnList().size() > 0) {

						sessionObj.getEzRowSetList().addRowSet(row);
					}
					// A fresh map takes the next row's values.
					map = new HashMap<Object, String>();
					nowSessionResult.put(threadId, map); 

					return ;
				}
			}

		}else {

			// When next returns false, the row read after the final true next is still pending and
			// is stored here.
			EzMonLogSQL sessionObj = getLastSessionSqlObj();
			if(sessionObj  == null) {
				return ;
			}

			Map<Object, String> map ;
			long threadId = Thread.currentThread().getId();

			map = nowSessionResult.get(threadId);
			if (map != null) {

				boolean hasValue = !map.isEmpty();

				if(hasValue) {

					printStack2();
					List result = sessionObj.getResult();
					EzRowSet row = new EzRowSet();
					for(int i = 0; i < result.size(); i++) {

						String columnName = (String) result.get(i);
						String value = map.get(columnName + "");

						row.addColummnValue(value);
						printStack2(new String[]{ columnName +"", value +""});
					}
					if(row.getColumnList().size() > 0) {

						sessionObj.getEzRowSetList().addRowSet(row);

					}
					map = new HashMap<Object, String>();
					nowSessionResult.put(threadId, map);

				}
			}

		}
	}

	/**
	 * Must run on a thread before any capture, or the hooks on that thread do nothing. A row left
	 * by a query run outside a request is dropped.
	 */
	public static void initSQLList(){
		long threadId = Thread.currentThread().getId();

		EzMonLogSQL monLogSQL = new EzMonLogSQL() ;

		nowSession.put(threadId, monLogSQL) ;

		// The list starts empty, so getLastSessionSqlObj returns null until the first execute.
		List<EzMonLogSQL> monLogSQList = new ArrayList<EzMonLogSQL>() ;

		sessionSqlList.put(threadId, monLogSQList);

		nowSessionResult.remove(threadId);

	}

	public static List<EzMonLogSQL> removePopSQList() {

		long threadId = Thread.currentThread().getId();

		// Null when no capture was open; afterwards the hooks on this thread find no record.
		List<EzMonLogSQL> sqlParam = sessionSqlList.remove(threadId);
		nowSession.put(threadId, null);
		nowSessionResult.put(threadId, null);


		nowSession.remove(threadId);
		nowSessionResult.remove(threadId);

		
		return sqlParam;
	}

	public static void printThread(Object[] args){
		Exception e = new Exception();
		StackTraceElement[] st = e.getStackTrace();
		// Index 0 is printThread and 1 is its caller, so 2 is the caller's caller; a shorter stack
		// throws.
		StackTraceElement stl = st[2];
		
		EzLogger.debug(" >>> " + stl.getClassName() +"."+ stl.getMethodName() + ", " + stl.getLineNumber());
	}
	public static void execute( ) {
		// The popped record is replaced at once, so the next prepareStatement on the thread starts
		// clean.
		EzMonLogSQL sessionObj = popNowSessionObj();
		
		if(sessionObj == null)
			return;
		// A record with no SQL, such as one from a statement not made by prepareStatement, is
		// discarded.
		if(sessionObj.getSql() != null && !"".equals(sessionObj.getSql()))
		{
			printStack2(new String[]{sessionObj.getSql() });

			addSessionSqlObj(sessionObj);
		}
	}
	// Trace hooks; intentionally no-op.
	private static void printStack(int depth) {
	}
	private static void printStack2() {
	}
	private static void printStack2(String[] strs) {
	}
	private static void printStack2(String message) {
	}
}
