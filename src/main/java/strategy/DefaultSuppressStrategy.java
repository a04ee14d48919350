package strategy;

/** The strategy SuppressHelper uses by default. */
public class DefaultSuppressStrategy implements SuppressStrategy {
}
