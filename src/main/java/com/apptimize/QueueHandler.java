/*
 * Holds posted tasks in a list that its inner Worker drains; nothing runs until flush.
 */
package com.apptimize;

import java.util.LinkedList;

// queues tasks until its worker flushes them
public class QueueHandler {

    private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
    private final Worker worker = new Worker();

    public void post(Runnable task) {
        tasks.add(task);
    }

    public Worker getWorker() {
        return worker;
    }

    public class Worker {

        // runs every waiting task in the order posted
        public void flush() {
            // Loops until empty rather than iterating, so a task posted during flush also runs in
            // the same flush.
            while (!tasks.isEmpty()) {
                tasks.removeFirst().run();
            }
        }
    }
}
