/*
 * Mutable field holder: a message string, an int type, two numeric fields.
 */
package com.rentanix.classhelper;

public class ChatMsg {
    public String msg;
    public int type;
    public long tm;
    public int sn;
}
