package fensarix.utils;

import fensarix.fdbdataupdater.SettingsData;

/**
 * A SynchronizedQueue is a fixed-length queue, with the added features
 * of allowing any number of Threads to enqueue items.  If the queue is
 * full, the Thread blocks until another Thread dequeues and thereby
 * increases the size again.  Likewise, multiple Threads can dequeue items,
 * blocking until the queue is not empty.<br />
 */
public final class SynchronizedQueue {

    /**
     * Limited to 1..1024 by the constructor.
     */
    private final int m_intMaxSize;
    private       int m_intCurrSize = 0;
    private final Object[] m_arrObjects;
    /**
     * Head index; the tail is (head + size) mod max.
     */
    private       int m_intCurrIdx = 0;

    private volatile boolean m_bIsFinishing = false;
    private volatile Exception m_objException = null;

    private long m_lngEnqueueServed = 0L;
    private long m_lngDequeueServed = 0L;

    /**
     * The enqueue count starts at capacity and the dequeue count starts at 0.
     */
    private final Semaphore m_semaEnqueue;
    private final Semaphore m_semaDequeue;


    public SynchronizedQueue(final int maxSize) {
        if (maxSize < 1 || maxSize > 1024) throw new IllegalArgumentException(
            "Size: " + maxSize + " not allowed." );
        m_intMaxSize = maxSize;
        m_arrObjects = new Object[m_intMaxSize];

        m_semaEnqueue = new Semaphore(maxSize);
        m_semaDequeue = new Semaphore(0);

        // At trace level 3 or above a thread starts that logs queue statistics every 10 seconds
        // until the queue is done.
        if (SettingsData.getInstance().getTraceLevel() >= 3) {
            final StatDisplay display = new StatDisplay();
            (new Thread(display)).start();
        }

    }

    public int getMaxSize() {return m_intMaxSize;}
    public boolean isFinishing() {return m_bIsFinishing;}
    public synchronized boolean isFinished() {
        return isFinishing() && m_intCurrSize == 0;
    }


    /**
     * Finishes the Queue.  This causes all Threads blocked in dequeue() to
     * unblock and return null.  Note that after this point, enqueue()
     * operations will cause an exception.
     */
    public void finish() {
        m_bIsFinishing = true;
        // Only the dequeue side is released; producers blocked on a full queue stay blocked.
        m_semaDequeue.finish();
    }


    public boolean isAborting() {return m_objException != null;}


    /**
     * Keeps only the first exception and drops all queued items, then wakes every waiting thread.
     */
    public void abort(final Exception ex) {
        synchronized (this) {
            if (m_objException == null) m_objException = ex;
            m_intCurrIdx = 0;
            m_intCurrSize = 0;
        }
        // unblock both semaphores
        m_semaEnqueue.finish();
        m_semaDequeue.finish();
    }

    public Exception getException() {return m_objException;}


    public long getEnqueueServed() {return m_lngEnqueueServed;}
    public long getDequeueServed() {return m_lngDequeueServed;}

    public long getEnqueueWaits() {return m_semaEnqueue.getWaits();}
    public long getDequeueWaits() {return m_semaDequeue.getWaits();}


    public void enqueue(Object obj) {
        do {
            m_semaEnqueue.decrement();
            // During an abort the item is silently dropped.
            if (isAborting()) return;
            if (isFinishing())
                 throw new IllegalStateException("Cannot enqueue when finishing.");

            synchronized (this) {
                // The capacity check is repeated under the lock, because after finish or abort the
                // semaphore no longer blocks; on a full queue the loop waits again.
                if (m_intCurrSize < m_intMaxSize) {
                    // determine 0-based currIdx, add currSize, then mod result.
                    m_arrObjects[(m_intCurrIdx+m_intCurrSize)%m_intMaxSize] = obj;
                    m_intCurrSize++;
                    m_lngEnqueueServed++;
                    obj = null;
                }
            }
        } while(obj != null);
        // Signalled once per item stored, matching one dequeue.
        m_semaDequeue.increment();
    }


    public Object dequeue() {

        Object retval = null;

        do {

            // will block on semaphore if nothing in queue, unless
            // we are finishing.
            m_semaDequeue.decrement();
            if (isAborting()) return null;

            synchronized (this) {
                if (m_intCurrSize > 0) {
                    retval = m_arrObjects[m_intCurrIdx];
                    m_arrObjects[m_intCurrIdx] = null; // safety measure
                    m_intCurrSize--;
                    m_intCurrIdx = (m_intCurrIdx + 1) % m_intMaxSize;
                    m_lngDequeueServed++;
                }
            }

            if (retval != null) {
                m_semaEnqueue.increment();
                return retval;
            }

        } while(!isFinishing() && !isAborting());

        return null;

    }



    class StatDisplay implements Runnable {

        private int totalSizes = 0;
        private int totalPolls = 0;

        public void run() {
            final SettingsData settings = SettingsData.getInstance();

            while (true) {
                totalPolls++;
                // Read without the lock, so the figures are approximate.
                totalSizes += m_intCurrSize;
                settings.addTrace( 3, "Queue Size: " + m_intCurrSize );
                settings.addTrace( 3, "Avg. Queue Size: " + (float)(((double)totalSizes)/totalPolls) );
                settings.addTrace( 3, "Enqueues Served: " + getEnqueueServed() );
                settings.addTrace( 3, "Dequeues Served: " + getDequeueServed() );
                settings.addTrace( 3, "Enqueue Waits: " + getEnqueueWaits() );
                settings.addTrace( 3, "Dequeue Waits: " + getDequeueWaits() );

                if (isFinishing()) settings.addTrace( 3, "Queue: Finishing..." );
                if (isAborting()) settings.addTrace( 3, "Queue: Aborting..." );
                if (isFinished() || (isAborting() && m_intCurrSize == 0)) break;

                try {
                    Thread.sleep(10000L);
                } catch (final InterruptedException ex) {
                    return;
                }
            }
            settings.addTrace( 3, "Queue: Finished." );
        }
    }




    /**
     * Semaphore allows for blocking while Threads wait on a value to be > 0.<br />
     */
    private static class Semaphore {

        /**
         * A value of -1 means finished, and then decrement never blocks.
         */
        private int val = 0;
        private long waits = 0L;

        public Semaphore(final int startValue) {val = startValue;}
        public Semaphore() {this(0);}

        public synchronized void increment() {
            // After finish the value stays -1, and waiters are only woken.
            if (val >= 0) {
                val++;
                notify();
            } else notifyAll();
        }

        public long getWaits() {return waits;}
        public synchronized void decrement() {
            // blocks if necessary until val becomes > 0, unless we are finishing
            while (val == 0) {
                try {
                    waits++;
                    wait();
                } catch (final InterruptedException ex) {
                    // Interruption returns without taking a permit, so callers must check the
                    // queue state again.
                    return;
                }
            }
            if (val > 0) val--;
        }

        public synchronized void finish() {
            val = -1;
            notifyAll();
        }

   }



}
