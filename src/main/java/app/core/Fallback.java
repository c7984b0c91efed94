package app.core;

/**
 * What a check hands on to its failure.
 */
public interface Fallback {
}
