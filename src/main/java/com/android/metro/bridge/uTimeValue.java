/*
 * Keeps one value together with the SystemClock uptime at which it last changed, so callers can
 * ask how long it has stayed the same. The Set methods compare the incoming value with the held
 * one and refresh the timestamp only when they differ, while Update refreshes it unconditionally.
 * GetIdle turns the timestamp into elapsed milliseconds. The typed getters return the value when
 * it has the matching boxed type, and a zero, false or null default otherwise.
 */
package com.android.metro.bridge;

import android.os.SystemClock;

public class uTimeValue {
    private Object obj = null;
    /**
     * Milliseconds since boot from SystemClock.uptimeMillis, which leaves out deep sleep; zero
     * until a value is given to the constructor or a setter sees a change.
     */
    private long uptime = 0;
    public uTimeValue() {
    }
    public uTimeValue(Object v) {
        obj = v;
        uptime = SystemClock.uptimeMillis();
    }
    public void Update() {
        uptime = SystemClock.uptimeMillis();
    }
    /**
     * The comparison follows the type of the held value, not of v; when the held value is null or
     * of a type not listed, the timestamp is left as is and v is simply stored.
     */
    public void Set(Object v) {
        if( obj instanceof Boolean) {
            if( (Boolean)obj != (Boolean)v) {
                uptime = SystemClock.uptimeMillis();
            }
        } else
        if( obj instanceof Byte) {
            if( (Byte)obj != (Byte)v) {
                uptime = SystemClock.uptimeMillis();
            }
        } else
        if( obj instanceof Short) {
            if( ((Short)obj).equals((Short)v) == false) {
                uptime = SystemClock.uptimeMillis();
            }
        } else
            if( obj instanceof Integer) {
                if( ((Integer)obj).equals((Integer)v) == false) {
                    uptime = SystemClock.uptimeMillis();
                }
            } else
                if( obj instanceof Long) {
                    if( ((Long)obj).equals((Long)v) == false) {
                        uptime = SystemClock.uptimeMillis();
                    }
                } else
                    if( obj instanceof String) {
                        if( ((String) obj).equals(( String)v) == false) {
                            uptime = SystemClock.uptimeMillis();
                        }
                    } else
                        if( obj instanceof Double) {
                            // Double uses compareTo, so NaN counts as equal to NaN and 0.0 differs
                            // from -0.0.
                            if( ((Double)obj).compareTo((Double)v) != 0) {
                                uptime = SystemClock.uptimeMillis();
                            }
                        }
        obj = v;
    }
    public void SetBoolean(Boolean b) {
        // A null held value always counts as a change, so the first typed set stamps the time.
        if( obj==null || (Boolean)obj != b) {
            uptime = SystemClock.uptimeMillis();
        }
        obj = b;
    }
    public void SetByte(Byte b) {
        if( obj==null || (Byte)obj != b) {
            uptime = SystemClock.uptimeMillis();
        }
        obj = b;
    }
    public void SetShort(Short s) {
        if( obj==null || ((Short)obj).equals(s) == false) {
            uptime = SystemClock.uptimeMillis();
        }
        obj = s;
    }
    public void SetInteger(Integer i) {
        if( obj==null || ((Integer)obj).equals(i) == false) {
            uptime = SystemClock.uptimeMillis();
        }
        obj = i;
    }
    public void SetLong(Long l) {
        if( obj==null || ((Long)obj).equals(l) == false) {
            uptime = SystemClock.uptimeMillis();
        }
        obj = l;
    }
    public void SetString(String s) {
        if( obj==null || ((String)obj).equals(s) == false ) {
            uptime = SystemClock.uptimeMillis();
        }
        obj = s;
    }
    public void SetDouble(Double f) {
        if( obj==null ||  ((Double)obj).compareTo(f) != 0 ) {
            uptime = SystemClock.uptimeMillis();
        }
        obj = f;
    }
    public Object Get() {
        return obj;
    }
    public long Getuptime() {
        return uptime;
    }
    /**
     * Example: a value stamped at uptime 5000 and read at 8200 gives 3200 ms idle; with the
     * default constructor the stamp is 0, so this is the time since boot.
     */
    public long GetIdle() {
        return SystemClock.uptimeMillis() - uptime;
    }
    public boolean Getboolean() {
        if( obj instanceof Boolean) {
            return ((Boolean)obj).booleanValue();
        }
        return false;
    }
    public byte Getbyte() {
        if( obj instanceof Byte) {
            return ((Byte)obj).byteValue();
        }
        return 0;
    }
    public short Getshort() {
        if( obj instanceof Short) {
            return ((Short)obj).shortValue();
        }
        return 0;
    }
    public int GetInteger() {
        if( obj instanceof Integer) {
            return ((Integer)obj).intValue();
        }
        return 0;
    }
    public long GetLong() {
        if( obj instanceof Long) {
            return ((Long)obj).longValue();
        }
        return 0;
    }
    public String GetString() {
        if( obj instanceof String) {
            return (String)obj;
        }
        return null;
    }
    public double GetDouble() {
        if( obj instanceof Double) {
            return ((Double)obj).doubleValue();
        }
        return 0;
    }
}
