/*
 * A serializable message holding a send-type code and three payload slots: an int, a byte array
 * and an EzSendObject. The constructor sets only the type; the slots start as 0 or null and are
 * filled through the setters. Nothing in the class ties a slot to a type code.
 */
package com.taldatra.psm.log.generator.util;

import java.io.Serializable;

public class EzStreamSendObject  implements Serializable {
    
    public static final int SENDTYPE_WRITEB         = 0;
    public static final int SENDTYPE_EZSENDOBJECT   = 1;
    public static final int SENDTYPE_CLOSESIGNAL    = 2;
    public static final int SENDTYPE_WRITEBARR = 3;
    public static final int SENDTYPE_ALIVECHK  = 4;
    
    /**
     * Fixed so the serialized form stays readable between builds as long as the fields are
     * unchanged.
     */
    private static final long serialVersionUID = 3595816525012987524L;

    /**
     * The initial value is always replaced by the constructor argument.
     */
    private int   SendType  = SENDTYPE_WRITEB;  
    private EzSendObject sendObject;
    private int writeB = 0;
    private byte[] writeArrayB;
    
    public EzStreamSendObject(int type) {
        SendType  = type;
    }

    /**
     * Get Method
     */
    public int getSendType() {
        return SendType;
    }
    /**
     * Set Method
     */
    public void setSendType(int sendType) {
        SendType = sendType;
    }

    public int getWriteB() {
        return writeB;
    }

    public void setWriteB(int writeB) {
        this.writeB = writeB;
    }

    public EzSendObject getSendObject() {
        return sendObject;
    }

    public void setSendObject(EzSendObject sendObject) {
        this.sendObject = sendObject;
    }

    public byte[] getWriteArrayB() {
        return writeArrayB;
    }

    public void setWriteArrayB(byte[] writeArrayB) {
        this.writeArrayB = writeArrayB;
    }

}
