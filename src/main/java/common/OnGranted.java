/*
 * A callback whose single method takes no arguments and returns nothing.
 */
package common;

public interface OnGranted {

    void run();
}
