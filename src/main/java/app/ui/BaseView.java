package app.ui;

/**
 * Base of the view placeholders in app.view; no member of it is used.
 */
public abstract class BaseView {
}
