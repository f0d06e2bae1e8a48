package com.netease.gslb.core;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 *   Using LinkedBlockingDeque to implement a stack, override the add put & offer func
 * to ensure the stack can be used as a blocking queue
 *
 * */

public class StackBlockingQueue<E> extends LinkedBlockingDeque<E> implements BlockingQueue<E> {

    /**
     * Every insert goes to the head, where take and poll also read, so the newest element is
     * served first (LIFO).
     */
    @Override
    public boolean add(E e) {
        if(offerFirst(e)) {
            return true;
        } else {
            // Reached only once capacity is hit; the default capacity is Integer.MAX_VALUE.
            throw new IllegalStateException("Queue full");
        }
    }

    @Override
    public boolean offer(E e) {
        return offerFirst(e);
    }

    @Override
    public void put(E e) throws InterruptedException {
        putFirst(e);
    }
}
