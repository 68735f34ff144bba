/*
 * Single callback that reports an integer alive status.
 */
package dk.ralmelin.data.Delegates;

public interface ERPublizonEndOfLifeListener {

    void status(int alive);
}
