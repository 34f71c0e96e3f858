/*
 * Lists the three scan directions, ENTRY, EXIT and CLOSEST, in that declaration order.
 */
package app.model;

public enum ScanDirection {

  ENTRY, EXIT, CLOSEST

}
