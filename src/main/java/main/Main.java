/*
 * Declares an entry point whose main method does nothing.
 */
package main;

public class Main {
    public static void main(String[] args) throws Exception {
    }
}
