/*
 * Declares an empty package-private class with no fields or methods.
 */
package se.branefen.gpsorienteringrun;

class Placeholder {}
