/*
 * Entry point of the program; its main method has an empty body.
 */
package telviza;

public class Main {

    public static void main(String[] args) throws Exception {
    }
}
