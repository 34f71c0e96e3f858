package app.model;

/**
 * An entry of the leave list (a leave request or a holiday), sorted into groups by its status.
 */
public interface Categorized {
    String getStatus();
}
