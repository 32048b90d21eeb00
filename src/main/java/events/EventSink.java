/*
 * Receives an error as a code, a message and untyped details.
 */
package events;

public interface EventSink {

    void error(String code, String message, Object details);
}
