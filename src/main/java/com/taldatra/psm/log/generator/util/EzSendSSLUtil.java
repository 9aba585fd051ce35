/*
 * Opens the connections that carry logs to a main log server, or to a sub server as fallback, over
 * SSL/TLS or plain sockets. The static instance util is built at class initialization from
 * EzPropertieUtil settings, and the static getters read hosts, ports and the socket factory from
 * it. getSendLogSocket tries the main host and then the sub host, clearing MainHostChk or
 * SubHostChk on failure and starting an EzLogRcvServerChecker thread for that host. The
 * writeEzStreamSendObject overloads wrap a payload and write it to an ObjectOutputStream.
 */
package com.taldatra.psm.log.generator.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL 소켓 처리 Util
 */
public class EzSendSSLUtil {
	
	public static void main(String[] args){
	}

	/**
	 * These flags mark whether each host is considered up. They are cleared when a connection
	 * fails and read by other threads, so they are volatile.
	 */
	public static volatile boolean MainHostChk = true;
	public static volatile boolean SubHostChk = true;
	/**
	 * Replaced and started inside the class lock in getSendLogSocket, and only when the current
	 * one is not alive.
	 */
	private static Thread mainHostChkThread = null;
	private static Thread subHostChkThread = null;
	
	/**
	 * Created when the class is initialized, so the first use of any static member reads the log
	 * server properties.
	 */
	public static EzSendSSLUtil util = new EzSendSSLUtil();
	private SocketFactory socketFactory = null;
	
	private InetAddress MainHost = null;
	private InetAddress SubHost = null;
	
	/**
	 * Defaults apply when the port property is empty. A non-numeric value makes Integer.parseInt
	 * throw here, which fails class initialization.
	 */
	private int MainHostPort = 46004;
	private int SubHostPort = 46005;
	
	/**
	 * 생성자
	 */
	public EzSendSSLUtil(){
		
		// Loopback is the default because EzPropertieUtil returns "" for a missing key.
		String host = "127.0.0.1";
		String sub_host = "127.0.0.1";
		
		if(!"".equals(EzPropertieUtil.getProperty("ez.log.server.ip"))) 
			host = EzPropertieUtil.getProperty("ez.log.server.ip");
		if(!"".equals(EzPropertieUtil.getProperty("ez.log.server.port")))
			MainHostPort = Integer.parseInt(EzPropertieUtil.getProperty("ez.log.server.port"));
		if(!"".equals(EzPropertieUtil.getProperty("ez.log.server.sub.ip")))
			sub_host = EzPropertieUtil.getProperty("ez.log.server.sub.ip");
		if(!"".equals(EzPropertieUtil.getProperty("ez.log.server.sub.port")))
			SubHostPort = Integer.parseInt(EzPropertieUtil.getProperty("ez.log.server.sub.port"));
		
		MainHost = createInetAddress(host);
		SubHost = createInetAddress(sub_host);
		
		// Only the exact value "true" selects plain sockets. Anything else, including a missing
		// key, uses the SSL factory, which is null if trust setup fails; the socket creators then
		// return null.
		if("true".equals(EzPropertieUtil.getProperty("ez.none.ssl"))){
			socketFactory = createSocketFactory();
		}else{
			socketFactory = createSSLSocketFactory();
		}
        // These threads are created but not started here. isAlive() is false for an unstarted
        // thread, so the first failure of a host replaces and starts its checker.
        mainHostChkThread = new Thread(new EzLogRcvServerChecker(0, MainHost, MainHostPort));
        subHostChkThread = new Thread(new EzLogRcvServerChecker(1, SubHost, SubHostPort));
	}
	
	/**
	 * 아이피 주소를 byte배열로 변경
	 * @param ip 적용할 아이피 문자열
	 * @return InetAddress 소켓에 사용될 아이피 객체
	 */
	private InetAddress createInetAddress(String ip){
		String sp[] = ip.split("\\.");
		
		// A dotted four-part IPv4 string is read byte by byte; a host name or an IPv6 address is
		// resolved by name, and null is left only for a name that does not resolve.
		if(sp.length != 4 || !ip.matches("[0-9.]+")){
			try {
				return InetAddress.getByName(ip);
			} catch (UnknownHostException e) {
				EzMonUtil.printErrorInfo(e);
				return null;
			}
		}
	    byte ip1 = (byte)Integer.parseInt(sp[0]);
	    byte ip2 = (byte)Integer.parseInt(sp[1]);
	    byte ip3 = (byte)Integer.parseInt(sp[2]);
	    byte ip4 = (byte)Integer.parseInt(sp[3]);

	    InetAddress ipv4 = null;
	    
		try {
			ipv4 = InetAddress.getByAddress( "", new byte[]{ip1, ip2, ip3, ip4} );
		} catch (UnknownHostException e) {
			EzMonUtil.printErrorInfo(e);
			return null;
		}
	    return ipv4;
	}
	
	/**
	 * 기본 Socket Factory를 생성한다.
	 * @return SocketFactory 객체 
	 */
	public SocketFactory createSocketFactory(){

		return SocketFactory.getDefault();
	}
	/**
	 * SSL Socket Factory를 생성한다.
	 * @return SSLSocketFactory SSLSocketFactory 객체
	 */
	public SSLSocketFactory createSSLSocketFactory(){
		SSLSocketFactory retSocketFactory = null;

	    // "TLS" is used when the JVM vendor contains "IBM"; "SSL" is used otherwise, including
	    // when the vendor property is null.
	    String SET_SSL_PROTOCOL [] = new String[] {"SSL", "TLS"};
	   
		// The trust store stream is closed on success and on error.
		try (InputStream trustStream	= EzSendSSLUtil.class.getResourceAsStream("/resource/taldatra_trust")) {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			char trustPassword[] = {'C','H','A','N','G','E','_','M','E'};
				
			// If the trust store resource is absent, the stream is null, and KeyStore.load(null,
			// ...) creates an empty store instead of throwing.
			trustStore.load(trustStream, trustPassword);
				
			TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustFactory.init(trustStore);
			TrustManager[] trustManagers = trustFactory.getTrustManagers();
				
			SSLContext asisSSLContext = null;
			
			if(System.getProperty("java.vm.vendor") != null){
				if(System.getProperty("java.vm.vendor").toUpperCase().indexOf("IBM") != -1){
					EzLogger.debug("[JDK vender] : " + System.getProperty("java.vm.vendor").toUpperCase());
					asisSSLContext = SSLContext.getInstance(SET_SSL_PROTOCOL[1]);
				}else{
					EzLogger.debug("[JDK vender] : " + System.getProperty("java.vm.vendor").toUpperCase());
					asisSSLContext = SSLContext.getInstance(SET_SSL_PROTOCOL[0]);	
				}
			}else{
				asisSSLContext = SSLContext.getInstance(SET_SSL_PROTOCOL[0]);
				
				EzLogger.debug("[JDK vender] : null ");
			}
		    // Null key managers mean no client certificate is presented; the server is checked
		    // against the loaded trust store. A null random source uses the default.
		    asisSSLContext.init(null, trustManagers, null);
		    
		    retSocketFactory = asisSSLContext.getSocketFactory();
		}catch(Exception e){
			// Any failure is reported and yields null, which leaves util.socketFactory null.
			EzMonUtil.printErrorInfo(e);
	    	return null;
	    }
		
		return retSocketFactory;
	}
	
	/**
	 * Returns null for a null, unconnected or closed socket, and also when creating the stream
	 * fails, which is silently ignored. The ObjectOutputStream constructor writes its stream
	 * header at once.
	 */
	public static ObjectOutputStream getObjectOutputStream(Socket socket){
		ObjectOutputStream oos = null;
		
		if(socket != null && socket.isConnected() && !socket.isClosed()){
			
			try {	
					OutputStream out = socket.getOutputStream();
					oos = new ObjectOutputStream(out);
					
			}catch(Exception ex){
			}
		}
		return oos;
	}
	
	public static Socket getSendLogSocket(){
		Socket socket = null;
		
		// The main host is tried only while its flag is set; otherwise socket stays null and the
		// failure branch below runs.
		if(EzSendSSLUtil.MainHostChk){
			socket = EzSendSSLUtil.createMainHostSocket();
		} 
		
		if(socket != null && socket.isConnected()){
			return socket;
		}else{
			// Marking the host down makes later calls skip it until the flag is set true again. A
			// new checker starts only if none is running, so repeated failures do not stack
			// threads.
			EzSendSSLUtil.MainHostChk = false;
			// The class is the lock, since the checker thread object is replaced inside the block.
			synchronized(EzSendSSLUtil.class){
				if(!mainHostChkThread.isAlive()){
					EzMonUtil.printErrorInfo(EzSendSSLUtil.getMainHost().getHostAddress()+", "+EzSendSSLUtil.getMainHostPort()+", Main Host Connection Fail!!");
					mainHostChkThread = new Thread(new EzLogRcvServerChecker(0, EzSendSSLUtil.getMainHost(), EzSendSSLUtil.getMainHostPort()));
					mainHostChkThread.setName("TALDATRA-HOSTCHK-THREAD");
					mainHostChkThread.start();
				}
			}
		}
		
		// The main host has failed or been skipped here, so socket is null unless the sub host
		// connects.
		if(EzSendSSLUtil.SubHostChk){
			socket = EzSendSSLUtil.createSubHostSocket();
		}
		
		if(socket != null && socket.isConnected()){
			return socket;
		}else{
			EzSendSSLUtil.SubHostChk = false;
			synchronized(EzSendSSLUtil.class){
				if(!subHostChkThread.isAlive()){
					EzMonUtil.printErrorInfo(EzSendSSLUtil.getSubHost().getHostAddress()+", "+EzSendSSLUtil.getSubHostPort()+", Sub Host Connection Fail!!");
					subHostChkThread = new Thread(new EzLogRcvServerChecker(1, EzSendSSLUtil.getSubHost(), EzSendSSLUtil.getSubHostPort()));
					subHostChkThread.setName("TALDATRA-SUBHOSTCHK-THREAD");
					subHostChkThread.start();
				}
			}
		}
		
		// Null when both hosts have failed or are flagged down.
		return socket;
	}
	
	/**
	 * Returns true only when the write and flush both succeed, and false for a null stream or any
	 * exception. Failures with a null message, or one containing "shutdown" or "Broken", are not
	 * reported.
	 */
	public static boolean writeEzStreamSendObject(ObjectOutputStream oos, EzStreamSendObject esso) throws IOException{
		if(oos != null){
    		try{
    			oos.writeObject(esso);
    			oos.flush();
    		}catch(Exception e){
    			String message = e.getMessage();
    			if(message != null
    				&& message.indexOf("shutdown") == -1
    				&& message.indexOf("Broken") == -1){
    				EzMonUtil.printErrorInfo(e);
    			}
    			return false;
    		}
    		return true;
    	}
		return false;
	}
	
	/**
	 * Wraps raw bytes as a WRITEBARR record; the byte array is passed on as given.
	 */
	public static boolean writeEzStreamSendObject(ObjectOutputStream oos, byte [] writeB) throws IOException{
		if(oos != null){
			EzStreamSendObject esso = new EzStreamSendObject(EzStreamSendObject.SENDTYPE_WRITEBARR);
			esso.setWriteArrayB(writeB);
    		return writeEzStreamSendObject(oos, esso);
    	}
		return false;
	}

	/**
	 * Wraps the send object as an EZSENDOBJECT record, the same type EzMonWork writes.
	 */
	public static boolean writeEzStreamSendObject(ObjectOutputStream oos, EzSendObject eso) throws IOException{
		if(oos != null){
			EzStreamSendObject esso = new EzStreamSendObject(EzStreamSendObject.SENDTYPE_EZSENDOBJECT);
    		esso.setSendObject(eso);
    		return writeEzStreamSendObject(oos, esso);
    	}
		return false;
	}
	/**
	 * Returns a connected socket or null. A null factory, a connect failure and a bad timeout
	 * property all end in null.
	 */
	public static Socket createMainHostSocket(){
		Socket sock = null;
		SocketAddress socketAddress = null;
		try {
			SocketFactory socketFactory = EzSendSSLUtil.getSocketFactory();
			
			if(socketFactory == null) return null; 
			
			sock = socketFactory.createSocket( );
			
			if(sock == null) return null;
			
			socketAddress = new InetSocketAddress( EzSendSSLUtil.getMainHost(), EzSendSSLUtil.getMainHostPort() );
			// ez.socket.timeout is in milliseconds: "3000" waits at most three seconds, and "0"
			// waits with no limit. An empty or non-numeric value throws, is caught below, and
			// yields null.
			sock.connect(socketAddress , Integer.parseInt(EzPropertieUtil.getProperty("ez.socket.timeout")));
		
		} catch (Exception e) {
			// The socket created before a failed connect is closed, and null is returned.
			closeSocket(sock);
			return null;
		}
	    return sock;
	}
	/**
	 * Same steps as createMainHostSocket, with the sub host address and port.
	 */
	public static Socket createSubHostSocket(){
		Socket sock = null;
		SocketAddress socketAddress = null;
		try {
			SocketFactory socketFactory = EzSendSSLUtil.getSocketFactory();

			if(socketFactory == null) return null; 
			
			sock = socketFactory.createSocket( );
			
			if(sock == null) return null; 
			
			socketAddress = new InetSocketAddress( EzSendSSLUtil.getSubHost(), EzSendSSLUtil.getSubHostPort() );
			sock.connect(socketAddress , Integer.parseInt(EzPropertieUtil.getProperty("ez.socket.timeout")) );
		
		} catch (Exception e) {
			closeSocket(sock);
			return null;
		}
	    return sock;
	}
	/**
	 * Sockets that are null or already closed are left alone. Close errors whose message is null
	 * or mentions "shutdown" or "Broken" are not reported.
	 */
	public static void closeSocket(Socket socket){
		try{
			if(socket != null && !socket.isClosed())
				socket.close();
		
		}catch(Exception ex){
			String message = ex.getMessage();
			if(message != null
				&& message.indexOf("shutdown") == -1
				&& message.indexOf("Broken") == -1){
				EzMonUtil.printErrorInfo(ex);
			}
		}
	}
	public static void closeObjectOutputStream(ObjectOutputStream oos){
		try{
			// A null stream throws here and is swallowed like any other close failure.
			oos.close();
		}catch(Exception ex){
		}
	}
	/**
	 * 메인 호스트 포트 값 얻어오기
	 * @return 메인 호스트 포트
	 */
	public static int getMainHostPort(){return util.MainHostPort;}
	
	/**
	 * 서브 호스트 포트 값 얻어오기
	 * @return 서브 호스트 포트
	 */
	public static int getSubHostPort(){return util.SubHostPort;}
	
	/**
	 * 메인 호스트 아이피 값 얻어오기
	 * @return 메인 호스트 아이피
	 */
	public static InetAddress getMainHost(){
		if(util == null) return null;
		return util.MainHost;
	}
	
	/**
	 * 서브 호스트 아이피 값 얻어오기
	 * @return 서브 호스트 아이피
	 */
	public static InetAddress getSubHost(){
		if(util == null) return null;
		return util.SubHost;
	}
	
	/**
	 *	소켓 팩토리를 얻어온다.
	 * @return SocketFactory 
	 */
	public static SocketFactory getSocketFactory(){
		if(util == null) return null;
		return util.socketFactory;
	}
	
	public static boolean isMainHostChk() {
		return MainHostChk;
	}

	/**
	 * Setting a flag back to true makes the next getSendLogSocket call try that host again.
	 */
	public static void setMainHostChk(boolean mainHostChk) {
		MainHostChk = mainHostChk;
	}

	public static boolean isSubHostChk() {
		return SubHostChk;
	}

	public static void setSubHostChk(boolean subHostChk) {
		SubHostChk = subHostChk;
	}
}
