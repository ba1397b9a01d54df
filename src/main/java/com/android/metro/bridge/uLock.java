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
     * which lock returns at once without counting. A single wait with no loop means a spurious
     * wakeup can let two holders in.
     */
    public void lock(){
        synchronized(mutex) {
            if( true != brelease ){
                if( lockCount > 0 && brelease ){
                }else {
                    try {
                        if( lockCount > 0 ) mutex.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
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
