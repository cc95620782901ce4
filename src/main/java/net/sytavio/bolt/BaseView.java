package net.sytavio.bolt;

/**
 * Marker for screens that bind their views themselves; it declares no methods, like Screen.
 */
public interface BaseView {

}
