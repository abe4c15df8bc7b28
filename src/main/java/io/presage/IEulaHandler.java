/*
 * Told whether a EULA was found and shown, and when it was closed.
 */
package io.presage;

public interface IEulaHandler {

    void onEulaFound();

    void onEulaNotFound();

    void onEulaClosed();
}
