package com.zaltafen.pmx_client.utils;

import java.util.Stack;

/**
 * Stack that holds at most maxSize items: pushing onto a full stack drops the oldest item.
 * Iteration runs from the oldest to the newest item.
 */
public class LimitedStack<T> extends Stack<T> {

    private final int mMaxSize;

    public LimitedStack(int maxSize) {
        mMaxSize = maxSize;
    }

    @Override
    public synchronized T push(T item) {
        // Index 0 is the bottom of the Stack, i.e. the oldest item. maxSize must be at least 1,
        // because remove(0) on an empty stack throws.
        while (size() >= mMaxSize) {
            remove(0);
        }
        return super.push(item);
    }
}
