/*
 * Declares an empty class that has no fields or methods.
 */
package app.game;

public class Placeholder {
}
