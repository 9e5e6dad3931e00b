/*
 * Gives a framer access to stored stream values and lets each direction close separately.
 */
package mux;

/**
 * A stream's transport context: its stored values and its two directions.
 */
public interface Context {

    Object get(String key);

    void closeRead();

    void closeWrite();
}
