/*
 * The checked exception that MapControl's map and layer setters declare.
 */
package com.qualelin.map;

public class mapException extends Exception {
}
