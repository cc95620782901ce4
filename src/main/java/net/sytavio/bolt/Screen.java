package net.sytavio.bolt;

/**
 * Steps a screen runs while it builds itself; each implementer overrides the ones it uses.
 */
public interface Screen {

    default void bindViews() {
    }

    default void setClickListeners() {
    }

    default void setListeners() {
    }

    default void setupInputFilters() {
    }
}
