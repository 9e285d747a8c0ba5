/*
 * Plain mutable holder of three integer coordinates, without methods.
 */
package net.dorvotia.cheeselab3;

public class Point3d {
  /**
   * Package-private fields, each zero until assigned.
   */
  int x, y, z;
}
