package de.dormelio.nichtraucher.tools;

/**
 * Declares no members. All behaviour comes from androidx.core.content.FileProvider.
 */
public class GenericFileProvider extends androidx.core.content.FileProvider {
}
