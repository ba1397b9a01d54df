package com.android.metro.bridge;

public class uLock {
    private int         lockCount=0;
    private Boolean     brelease=false;
    private Object      mutex=new Object();
    public  uLock(){
    }

    @Override
    protected void finalize() throws Throwable {
        releaseLock();
        super.finalize();
    }

    /**
     * Blocks while another holder has the count above zero, unless releaseLock has run, after
     * which lock returns at once without counting. An interrupt does not end the wait; the
     * thread's interrupt flag is set again once the lock is held.
     */
    public void lock(){
        synchronized(mutex) {
            if( true != brelease ){
                if( lockCount > 0 && brelease ){
                }else {
                    boolean interrupted = false;
                    while( lockCount > 0 ) {
                        try {
                            mutex.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            interrupted = true;
                        }
                    }
                    if( interrupted ) Thread.currentThread().interrupt();
                }                
                ++ lockCount;
            }
        }
    }

    public void unlock(){
        synchronized(mutex) {
            if( lockCount > 0 ){
                mutex.notify();
                -- lockCount;
            }
        }
    }

    /**
     * Wakes up to lockCount waiters and sets brelease, which makes later lock calls no-ops. The
     * flag is written outside the monitor.
     */
    public void releaseLock(){
        brelease = true;
        synchronized(mutex) {
            while( lockCount > 0 ){
                mutex.notify();
                -- lockCount;
            }
            lockCount=0;
        }
    }
}
