package callbacks;

/**
 * Implementers must provide both notifications; neither has a default.
 */
public interface Callback {
    void onStop2();
    void onStart2();
}
