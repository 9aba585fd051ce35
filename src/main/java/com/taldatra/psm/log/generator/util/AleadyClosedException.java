/*
 * Checked exception that carries an optional message and no extra state.
 */
package com.taldatra.psm.log.generator.util;

public class AleadyClosedException extends Exception {
	public AleadyClosedException(String msg){
		super(msg);
	}
	public AleadyClosedException(){
		super();
	}
}
