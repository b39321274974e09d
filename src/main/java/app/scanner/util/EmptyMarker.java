/*
 * Empty package-private class with no members or behavior.
 */
package app.scanner.util;

class EmptyMarker {
}
