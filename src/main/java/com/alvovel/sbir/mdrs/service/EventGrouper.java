/*
 * Runs one background thread that takes Event objects off a shared queue and passes each one to
 * the database's InsertOrUpdateEvent, in queue order. The queue is guarded by lock, and the worker
 * waits on notEmpty while the queue is empty. Anything that adds to the queue must therefore hold
 * the same lock and signal notEmpty to wake the worker. The first getInstance call creates the
 * single instance and starts its thread.
 */
package com.alvovel.sbir.mdrs.service;

import android.util.Log;

import com.alvovel.sbir.mdrs.data.MDRSDatabase;
import com.alvovel.sbir.mdrs.data.model.Event;

import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class EventGrouper {
    /**
     * Created by the first getInstance call; the database argument of later calls is not used.
     */
    private static EventGrouper instance;

    /**
     * Read and changed only while lock is held.
     */
    LinkedList<Event> queue;
    MDRSDatabase database;

    /**
     * Synchronization for access to the queue
     */
    Lock lock = new ReentrantLock();
    Condition notEmpty = lock.newCondition();

    /**
     * Started in the constructor and runs for as long as it is not interrupted.
     */
    private Thread worker;

    private EventGrouper(MDRSDatabase database) {
        this.database = database;
        this.queue = new LinkedList<>();

        this.worker = new EventWorker();
        worker.setName("EventGrouperThread");
        worker.start();
    }

    /**
     * Returns the existing instance if there is one, so only the first caller's database is used.
     */
    public static EventGrouper getInstance(MDRSDatabase database) {
        if (instance == null) {
            instance = new EventGrouper(database);
        }

        return instance;
    }

    private final class EventWorker extends Thread {
        private EventWorker() {
        }

        @Override
        public final void run() {
            do {
                Event event;

                lock.lock();
                try {
                    // The loop re-checks emptiness because await can return without the queue
                    // having gained an item.
                    while (queue.isEmpty()) {
                        notEmpty.await();
                    }

                    event = queue.pollFirst();
                } catch (InterruptedException e) {
                    Log.e("EventGrouper", "Terminating thread due to InterruptedException.", e);
                    // An interrupt while waiting ends the worker for good, and no later events are
                    // written.
                    return;
                } finally {
                    lock.unlock();
                }

                // Runs after the lock is released, so slow database writes do not block anything
                // else that needs the queue.
                database.InsertOrUpdateEvent(event);
            } while (true);
        }
    }

}
