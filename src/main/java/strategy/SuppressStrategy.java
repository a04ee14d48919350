package strategy;

/** A strategy that SuppressHelper.createStrategy hands out. */
public interface SuppressStrategy {
}
