/*
 * Builds the sample receipt, which renders itself in its constructor.
 */
package br.com.mibezo.core.render;

class SampleRunner {
    public static void main(String[] args) {
        new SampleReceipt();
    }
}
