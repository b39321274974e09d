/*
 * Declares an empty class that has no state and a constructor that does nothing.
 */
package se.branefen.gpsorienteringrun;

class EmptyMarker {

  EmptyMarker()
  {
  }
}
