package de.dormelio.nichtraucher.tools;

/**
 * Declares no members. All behaviour comes from b.h.e.b_2.
 */
public class GenericFileProvider extends b.h.e.b_2 {
}
