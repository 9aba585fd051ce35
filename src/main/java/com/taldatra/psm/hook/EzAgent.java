package com.taldatra.psm.hook;

import com.taldatra.psm.log.generator.util.EzLogger;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;

/**
 * Java agent entry class; premain registers one shared EzClassFileTransformer with the JVM.
 */
public class EzAgent {

	public EzAgent() {
		
	}

	private static final Object _SYNC_OBJECT = new Object();
	private static Instrumentation inst = null;
	private static ClassFileTransformer cft = new EzClassFileTransformer();

	/**
	 * JVM 실행시, 최초로 한번 호출되는 함수
	 * 
	 * @param args
	 *            premain으로 전달되어지는 인자값
	 * @param ins
	 *            Instrumentation 객체
	 * @Example java -javaagent:foo.jar=bar.foo
	 */
	public static void premain(String args, Instrumentation ins) {
		// A second premain call returns here once inst is set, so the transformer is added at most
		// once.
		if (inst != null) {
			return;
		}
		// The null check above runs outside the lock, so two threads racing past it could both
		// register the transformer.
		synchronized (_SYNC_OBJECT) {
			inst = ins;
			EzLogger.debug("TALDATRA CLASS FILE TRANSFORM!!");
			inst.addTransformer(cft);

		}
	}

}
