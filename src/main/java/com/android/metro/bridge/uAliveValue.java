/*
 * Holds one value of any type, with an optional lifetime after which reads reset it to a zero of
 * its own type: false, 0 or an empty string. Set stores the value and computes a deadline from
 * SystemClock.uptimeMillis while holding uLock. Each getter first checks that deadline and calls
 * init when it has passed, then returns the value if it has the requested type, or a default if it
 * does not.
 */
package com.android.metro.bridge;

import android.os.SystemClock;

/**
 *
 * 可以设置有效时间的双变量
 * @see <h2>uLock</h2>
 */

public class uAliveValue {

    private Object  obj = null;	//通用变量，可以用instanceof进行区别
    /**
     * This is an absolute deadline in uptime milliseconds, and it is compared only while enable is
     * true.
     */
    private long    alive_time  = 0;
    /**
     * When false, the value does not expire.
     */
    private boolean enable      = true;
    private uLock   lock;

    /**
     * <h1>双变量构造函数</h1>
     * <br>【功能】<br>
     *
     */
    public uAliveValue(){
        // With no value and enable left true, the first read runs init on a null value, which
        // stays null, so the getters return their defaults.
        lock = new uLock();
    }

    /**
     * <h1>双变量构造函数</h1>
     * <br>【功能】<br>
     *
     * @param o      保存信息的结构，请通过instanceof获取。<br>
     *
     */
    public uAliveValue(Object o){
        obj = o;
        enable = false;
        lock = new uLock();
    }
    /**
     * <h1>双变量构造函数</h1>
     * <br>【功能】<br>
     *
     * @param o 保存信息的结构，请通过instanceof获取。<br>
     * @param alivetime  有效时间<br>
     *               如果alivetime <= 0 表明一直保持该值<br>
     *               否则在alivetime ms后，值变为0<br>
     */
    public uAliveValue(Object o,long alivetime){
        lock = new uLock();
        Set(o,alivetime);
    }

    /**
     * <h1>变量清零</h1>
     * <br>【功能】<br>
     * <p>
     * 按保存值的类型恢复为false、0或""。
     * </p>
     */
    private void init(){

        // Only Boolean, Byte, Short, Integer, Long and String are reset. A null value, or a value
        // of any other type, is returned unchanged after expiry.
        if(obj != null){
            if (obj instanceof Boolean){
                obj = false;
            } else {
                if (obj instanceof Byte){
                    obj = (byte) 0;
                } else if (obj instanceof Short){
                    obj = (short) 0;
                } else if (obj instanceof Integer){
                    obj = 0;
                } else if (obj instanceof Long){
                    obj = (long) 0;
                } else if (obj instanceof String){
                    obj = "";
                }
            }
        }
    }
    /**
     * <h1>变量设置</h1>
     * <br>【功能】<br>
     * <p>
     * </p>
     * @param o 保存信息的结构，请通过instanceof获取。<br>
     * @param alivetime  有效时间<br>
     *               如果alivetime <= 0 表明一直保持该值<br>
     *               否则在alivetime ms后，值变为0<br>
     */
    public void Set(Object o,long alivetime){

        lock.lock();
        obj = o;
        // An alivetime of zero or less means the value is kept until the next Set.
        if(0 >= alivetime){
            enable = false;
        } else {
            enable = true;
        }
        // For example, Set(5, 1000) at uptime 20000 stores the deadline 21000, so GetInteger
        // returns 0 from uptime 21001 onward.
        alive_time   = SystemClock.uptimeMillis() + alivetime;

        lock.unlock();

    }

    /**
     * <h1>Get</h1>
     * <br>【描述】<br>
     * 
     * @return Object <br>
     */
    public Object Get() {

        // The comparison is strict, so at exactly the deadline the old value is still returned.
        // enable stays true after init, so later reads reset the value again, which returns the
        // same zero.
        if (enable && alive_time < SystemClock.uptimeMillis()) {
            init();
        }
        return obj;
    }

    /**
     * <h1>Get</h1>
     * <br>【描述】<br>
     * 
     * @return boolean <br>
     */
    public boolean Getboolean() {

        if (enable && alive_time < SystemClock.uptimeMillis()) {
            init();
        }
        // There is no conversion between types, so a stored Integer 1 makes this return false.
        if (obj instanceof Boolean) {
            return ((Boolean)obj).booleanValue();
        }
        return false;
    }

    /**
     * <h1>Get</h1>
     * <br>【描述】<br>
     * 
     * @return byte <br>
     */
    public byte Getbyte() {

        if (enable && alive_time < SystemClock.uptimeMillis()) {
            init();
        }
        if (obj instanceof Byte) {
            return ((Byte)obj).byteValue();
        }
        return 0;
    }

    /**
     * <h1>Get</h1>
     * <br>【描述】<br>
     * 
     * @return short <br>
     */
    public short Getshort() {

        if (enable && alive_time < SystemClock.uptimeMillis()) {
            init();
        }
        if (obj instanceof Short) {
            return ((Short)obj).shortValue();
        }
        return 0;
    }

    /**
     * <h1>Get</h1>
     * <br>【描述】<br>
     * 
     * @return Integer
     */
    public int GetInteger() {

        if (enable && alive_time < SystemClock.uptimeMillis()) {
            init();
        }
        if (obj instanceof Integer) {
            return ((Integer)obj).intValue();
        }
        return 0;
    }

    /**
     * <h1>Get</h1>
     * <br>【描述】<br>
     *
     * @return long
     */
    public long GetLong() {

        if (enable && alive_time < SystemClock.uptimeMillis()) {
            init();
        }
        if (obj instanceof Long) {
            return ((Long)obj).longValue();
        }
        return 0;
    }

    /**
     * <h1>Get</h1>
     * <br>【描述】<br>
     * 
     * @return String
     */
    public String GetString() {

        if (enable && alive_time < SystemClock.uptimeMillis()) {
            init();
        }
        // After expiry a stored String reads as "", while a value that is null or of another type
        // gives null.
        if (obj instanceof String) {
            return (String)obj;
        }
        return null;
    }
}
