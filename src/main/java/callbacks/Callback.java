package callbacks;

/**
 * The search bar's buttons, as SearchFrame reports them to its host activity.
 */
public interface Callback {
    /** The clear button was pressed: the address picked so far is reset. */
    void onClearClicked();
    /** The to-map button was pressed: the address picked so far is shown on the map. */
    void onToMapClicked();
}
