/*
 * Runs a blocking TCP loop on the given port that reads one serialized CommandObj per connection,
 * sends back a short text reply and closes the connection. A command of type chkStatus only
 * answers. Any other type is stored as a JVM system property, named by the type and holding the
 * command's value. Deserialization uses a stream that resolves only the CommandObj and String
 * classes.
 */
package com.taldatra.psm.log.generator.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class CommandServer {
	public static void main(String[] args) {
	}
	
	/**
	 * Returns only when the server socket cannot be opened or accept throws; that exception is
	 * printed and the loop ends.
	 */
	public static void startServer(int port){
		// 서버소켓은 루프를 벗어날 때 닫힌다. 한 접속의 오류는 그 접속만 닫고 다음 접속을 받는다.
		try (ServerSocket server = new ServerSocket(port)) { // 서버소켓을 생성한다.
			while(true){
				
				Socket sock = server.accept(); // 클라이언트의 접속을 허용한다.
				try {
					InputStream is = sock.getInputStream();
					ObjectInputStream ois = openCommandStream(is);
					CommandObj cmdObj = (CommandObj)ois.readObject();
					// The reply stays empty when the stream yields a null object, so the client
					// then receives zero bytes.
					String retStr = "";
					if(cmdObj != null){
						if("chkStatus".equals(cmdObj.getCommandType())){
							retStr = "true";
						}else{
							System.setProperty(cmdObj.getCommandType(),cmdObj.getCommandValue());
							retStr = "true";
						}
					}
				
					OutputStream os = sock.getOutputStream();
					os.write(retStr.getBytes());			
					os.close();
					ois.close();
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					// Each accepted socket is closed here whether the request succeeded or failed,
					// so one bad connection does not stop the loop.
					try{ sock.close(); }catch(IOException e){}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private static ObjectInputStream openCommandStream(InputStream is) throws IOException {
		return new ObjectInputStream(is) {
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				// Each class descriptor is checked by name before it is loaded; anything other
				// than CommandObj or String aborts readObject with InvalidClassException.
				if (!CommandObj.class.getName().equals(name) && !String.class.getName().equals(name)) {
					throw new InvalidClassException(name, "Unexpected class in command stream");
				}
				return super.resolveClass(desc);
			}

			// Dynamic proxy descriptors are refused outright.
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Proxy classes are not accepted in command stream");
			}
		};
	}
}
