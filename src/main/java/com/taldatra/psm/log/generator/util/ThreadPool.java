package com.taldatra.psm.log.generator.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 로그 전송용 Worker Thread Pool.<br>
 * worker 쓰레드들이 WorkQueue에서 일을 꺼내어 실행한다.
 */
public class ThreadPool {

	private final WorkQueue queue = new WorkQueue();
	private final List<Thread> workers = new ArrayList<Thread>();
	private final int maxThreads;
	private final int maxQueue;

	/**
	 * @param initialThreads 쓰레드 초기 개수
	 * @param maxThreads 쓰레드 최대 개수
	 * @param perThreadSendList 쓰레드당 SendArrayList 최대 개수 (받기만 한다)
	 * @param maxRegister register 최대 개수 (받기만 한다)
	 * @param maxQueue 대기 중인 일의 최대 개수
	 */
	public ThreadPool(int initialThreads, int maxThreads, int perThreadSendList, int maxRegister, int maxQueue) {
		this.maxThreads = maxThreads;
		this.maxQueue = maxQueue;
		for (int i = 0; i < initialThreads; i++) {
			addWorker();
		}
	}

	/**
	 * 일을 큐에 넣는다. 이미 maxQueue 개의 일이 대기 중이면, 요청이 로그 때문에 밀리지 않도록 버린다.
	 */
	public synchronized void execute(Runnable work) throws AleadyClosedException {
		// With maxQueue 0 every work is dropped.
		if (queue.size() >= maxQueue) {
			EzLogger.error("ThreadPool queue is full(" + maxQueue + "), log work dropped");
			return;
		}
		queue.enqueue(work);
		// 대기 중인 일이 있고 쓰레드가 최대 개수보다 적으면 하나 늘린다.
		if (!queue.isEmpty() && workers.size() < maxThreads) {
			addWorker();
		}
	}

	private void addWorker() {
		Thread worker = new Thread(new Runnable() {
			public void run() {
				while (true) {
					Runnable work;
					try {
						work = queue.dequeue();
					} catch (AleadyClosedException e) {
						return;  // close() 후 큐가 비면 종료
					} catch (InterruptedException e) {
						return;
					}
					try {
						work.run();
					} catch (Throwable t) {
						EzLogger.error("ThreadPool work failed", t);
					}
				}
			}
		});
		// The index is the count before adding, so names run 0, 1, 2 and so on.
		worker.setName("TALDATRA-POOL-THREAD-" + workers.size());
		// Daemon workers do not keep the JVM alive when work is still queued.
		worker.setDaemon(true);
		workers.add(worker);
		worker.start();
	}

	/**
	 * 쓰레드 개수, 대기 중인 일의 개수, 누적 처리 개수를 출력한다.
	 */
	public synchronized void printStatus() {
		EzLogger.debug("ThreadPool threads : %d, waiting works : %d, accumWorkCount : %d",
				workers.size(), queue.size(), queue.accumWorkCount());
	}

	/**
	 * 큐를 닫는다. 남은 일을 마친 worker 쓰레드들은 종료된다.
	 */
	public void close() {
		queue.close();
	}
}
