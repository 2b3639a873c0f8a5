/*
 * Growable char buffer shared between a socket reader thread that appends and a consumer that
 * takes from the front. Every append or take copies the whole contents into a new array while
 * holding the object lock.
 */
package telviza.evo;

/**
 * Fila de char's utilizada como buffer de leitura.
 */
class CharQueue {

    private char[] data;

    protected CharQueue() {
        data = new char[0];
    }

    /**
     * When adding, added goes after the existing data. When removing, added is filled with the
     * first added.length chars and only the rest is kept, so the caller's array length decides how
     * many chars are taken.
     */
    synchronized private boolean transfer(char[] added, boolean add) {
        if (add) {
            char[] newData = new char[data.length + added.length];
            System.arraycopy(data, 0, newData, 0, data.length);
            System.arraycopy(added, 0, newData, data.length, added.length);
            data = newData;
        } else {
            char[] newData = new char[data.length - added.length];
            System.arraycopy(data, 0, added, 0, added.length);
            System.arraycopy(data, added.length, newData, 0, newData.length);
            data = newData;
        }
        return true;
    }

    protected boolean append(char[] newData) {
        try {
            return transfer(newData, true);
        } catch (Exception e) {
            return false;
        }
    }

    protected char[] take(int lenght) {
        try {
            // Asking for more chars than are buffered returns null and leaves the buffer
            // untouched. Asking for zero returns an empty array.
            if (lenght > size()) {
                return null;
            }
            char[] retorno = new char[lenght];
            transfer(retorno, false);
            return retorno;
        } catch (Exception e) {
            return null;
        }
    }

    protected int size() {
        try {
            return data.length;
        } catch (Exception e) {
            return 0;
        }
    }
}
