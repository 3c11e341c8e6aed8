/*
 * Holds a maximum value and five channel status words for a DVR. One constructor reads six
 * consecutive ints from a ByteBuffer, passing each through Utils.ntohi; the other sets the five
 * statuses directly and leaves maxChar at 0.
 */
package com.sellara.see51.data;

import com.sellara.see51.protocal.Utils;

import java.nio.ByteBuffer;

public class DVRLocalInfo {

    private int maxChar;
    private int chStatus1;
    private int chStatus2;
    private int chStatus3;
    private int chStatus4;
    private int chStatus5;



    /**
     * Reads 24 bytes from the buffer's current position and advances it by 24; fewer remaining
     * bytes raise BufferUnderflowException. The read order must match the field order in the
     * incoming data.
     */
    public DVRLocalInfo(ByteBuffer buffer) {

        maxChar = Utils.ntohi(buffer.getInt());
        chStatus1 = Utils.ntohi(buffer.getInt());
        chStatus2 = Utils.ntohi(buffer.getInt());
        chStatus3 = Utils.ntohi(buffer.getInt());
        chStatus4 = Utils.ntohi(buffer.getInt());
        chStatus5 = Utils.ntohi(buffer.getInt());



    }

    /**
     * maxChar stays 0 here until setMaxChar is called.
     */
    public DVRLocalInfo(int chStatus1,int chStatus2,int chStatus3,int chStatus4,int chStatus5) {

        this.chStatus1 = chStatus1;
        this.chStatus2 = chStatus2;
        this.chStatus3 = chStatus3;
        this.chStatus4 = chStatus4;
        this.chStatus5 = chStatus5;
    }

    public int getMaxChar() {
        return maxChar;
    }

    public void setMaxChar(int maxChar) {
        this.maxChar = maxChar;
    }

    public int getChStatus1() {
        return chStatus1;
    }

    public void setChStatus1(int chStatus1) {
        this.chStatus1 = chStatus1;
    }

    public int getChStatus2() {
        return chStatus2;
    }

    public void setChStatus2(int chStatus2) {
        this.chStatus2 = chStatus2;
    }

    public int getChStatus3() {
        return chStatus3;
    }

    public void setChStatus3(int chStatus3) {
        this.chStatus3 = chStatus3;
    }

    public int getChStatus4() {
        return chStatus4;
    }

    public void setChStatus4(int chStatus4) {
        this.chStatus4 = chStatus4;
    }

    public int getChStatus5() {
        return chStatus5;
    }

    public void setChStatus5(int chStatus5) {
        this.chStatus5 = chStatus5;
    }
}
