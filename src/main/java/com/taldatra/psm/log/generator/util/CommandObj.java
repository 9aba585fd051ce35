/*
 * Serializable pair of strings, a command type and a value, that stay null until set.
 */
package com.taldatra.psm.log.generator.util;

import java.io.Serializable;

/**
 * 커맨드 서버로 보내는 명령 객체 (명령 종류와 값).
 */
public class CommandObj implements Serializable {

	/**
	 * Fixed at 1 so both ends of the stream agree on this class's version.
	 */
	private static final long serialVersionUID = 1L;

	private String commandType;
	private String commandValue;

	public String getCommandType() {
		return commandType;
	}

	public void setCommandType(String commandType) {
		this.commandType = commandType;
	}

	public String getCommandValue() {
		return commandValue;
	}

	public void setCommandValue(String commandValue) {
		this.commandValue = commandValue;
	}
}
