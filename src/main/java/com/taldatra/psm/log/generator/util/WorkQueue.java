package com.taldatra.psm.log.generator.util;

import java.util.LinkedList;

/**
 * Worker Thread Pool에서 사용한다.<br>
 * Queue Interface Class
 */
public class WorkQueue {

    private LinkedList workList = new LinkedList();
    private boolean closed = false;
    private long accumWorkCount = 0;
    
    /*
     * 새로운 일을 Queue에 추가한다.
     */
    public synchronized void enqueue(Runnable work) throws AleadyClosedException {
        if (closed)
            throw new AleadyClosedException();
        workList.addLast(work); //작업대기풀에 add
        notify();
    }
    
    /*
     * Queue에서 일(rutnable Obj)을 가져온다. 없으면, 새로운 일이 들어올 때 까지 block된다.
     */
    public synchronized Runnable dequeue() throws AleadyClosedException, InterruptedException {
        // A loop rather than an if, because a woken thread may find the queue already emptied by
        // another worker.
        while (workList.size() <= 0) {
            // Queue가 비었고, Queue가 완전히 닫혔으면, 예외를 발생시킨다.
            if (closed)
                throw new AleadyClosedException();

            // Queue가 닫히지는 않았지만 비었으므로, 새로운 일(runnable)이 추가되기를 기다린다.
            wait();
        }
        //MAX값이 넘으면 초기값으로 
        accumWorkCount = (accumWorkCount % 100000000) + 1;
        return (Runnable) workList.removeFirst();
    }
    
    public synchronized int size() {
        return workList.size();
    }
    
    public synchronized boolean isEmpty() {
        if (workList.size() == 0)
            return true;
        else
            return false;
    }
    
    /**
     * worker queue를 closesignal로 돌린다. 즉, 일이 더 이상 들어오지 않도록 한다. 결국 work thread가 종료된다.
     */
    public synchronized void close() {
        if (!closed)
            closed = true;
        // Wakes every waiting worker, so each sees closed on an empty queue and gets
        // AleadyClosedException. Work already queued is still handed out first.
        notifyAll();
    }
    
    // 지금까지 queue에 추가시킨 일의 개수를 반환.
    public synchronized long accumWorkCount() {
        return accumWorkCount;
    }
}
