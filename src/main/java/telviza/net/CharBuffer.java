/*
 * A FIFO queue of received characters, kept as one array that every append or take replaces with a
 * resized copy under a single lock; failures come back as false or null, not as exceptions.
 */
package telviza.net;

class CharBuffer {

    private volatile char[] data;

    protected CharBuffer() {
        this.data = new char[0];
    }

    /**
     * With append false, entryData is the output: its length chars leave the front, so taking
     * "abcde" into a 2-char array fills it with "ab" and leaves "cde".
     */
    private synchronized boolean transfer(char[] entryData, boolean append) {

        if (append) {
            char[] result = new char[this.data.length + entryData.length];
            System.arraycopy(this.data, 0, result, 0, this.data.length);
            System.arraycopy(entryData, 0, result, this.data.length, entryData.length);
            this.data = result;
        } else {
            char[] buffer = new char[this.data.length - entryData.length];
            System.arraycopy(this.data, 0, entryData, 0, entryData.length);
            System.arraycopy(this.data, entryData.length, buffer, 0, buffer.length);
            this.data = buffer;
        }
        return true;
    }

    protected boolean append(char[] entryData) {
        try {
            return transfer(entryData, true);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Null when fewer than length chars are queued or on any error, such as a negative length.
     */
    protected char[] take(int length) {
        try {
            if (length > size()) {
                return null;
            }
            char[] entryData = new char[length];
            transfer(entryData, false);
            return entryData;
        } catch (Exception error) {
            return null;
        }
    }

    protected int size() {
        try {
            return this.data.length;
        } catch (Exception error) {
            return 0;
        }
    }

}
