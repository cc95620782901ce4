package net.sytavio.bolt;

/**
 * Marker interface with no methods; implementing it adds no behavior by itself.
 */
public interface Screen {

}
