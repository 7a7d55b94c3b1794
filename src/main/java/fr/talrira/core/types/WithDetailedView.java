package fr.talrira.core.types;

/**
 * Item kinds whose overview opens a dedicated detailed screen.
 */
public interface WithDetailedView {
}
