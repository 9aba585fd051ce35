package com.taldatra.psm.log.generator.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 접속에 실패한 로그 수신 서버를 ez.monitor.term 주기로 확인하고,
 * 다시 받을 수 있으면 호스트 체크 플래그를 켜고 종료한다.
 */
public class EzLogRcvServerChecker implements Runnable {

	/** 0 : 메인 호스트, 1 : 서브 호스트 */
	private int hostType;
	private InetAddress host;
	private int port;

	public EzLogRcvServerChecker(int hostType, InetAddress host, int port) {
		this.hostType = hostType;
		this.host = host;
		this.port = port;
	}

	public void run() {
		while (true) {
			try {
				// The term is read again on every pass, so a changed ez.monitor.term applies from
				// the next wait. An interrupt ends the checker without setting any flag.
				Thread.sleep(Integer.parseInt(EzPropertieUtil.getProperty("ez.monitor.term")));
			} catch (InterruptedException e) {
				return;
			}
			if (isAlive()) {
				if (hostType == 0) {
					EzSendSSLUtil.setMainHostChk(true);
				} else {
					EzSendSSLUtil.setSubHostChk(true);
				}
				// The checker stops after the first success, so a later failure needs a new
				// checker.
				return;
			}
		}
	}

	/**
	 * 접속 후 alive check 객체를 하나 보낸다. SSL이면 이때 handshake까지 확인된다.
	 */
	private boolean isAlive() {
		Socket sock = null;
		try {
			sock = EzSendSSLUtil.getSocketFactory().createSocket();
			sock.connect(new InetSocketAddress(host, port), Integer.parseInt(EzPropertieUtil.getProperty("ez.socket.timeout")));
			return EzSendSSLUtil.writeEzStreamSendObject(EzSendSSLUtil.getObjectOutputStream(sock),
					new EzStreamSendObject(EzStreamSendObject.SENDTYPE_ALIVECHK));
		} catch (Exception e) {
			// Any failure counts as not alive, including a refused connection, a time-out or a
			// failed handshake.
			return false;
		} finally {
			EzSendSSLUtil.closeSocket(sock);
		}
	}
}
