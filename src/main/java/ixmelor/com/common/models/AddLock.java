/*
 * An empty model class with no fields, constructors or methods.
 */
package ixmelor.com.common.models;

public class AddLock {
}
