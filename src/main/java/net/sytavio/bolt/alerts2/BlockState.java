/*
 * Three named block states, as plain constants with no attached values.
 */
package net.sytavio.bolt.alerts2;

public enum BlockState {
    NOT_ALLOWED,
    BLOCKED,
    NOT_BLOCKED,
}
