/*
 * Subclasses the support-library FileProvider without changes, so it shares files through content
 * URIs exactly as FileProvider does.
 */
package ixmelor.com.a360lock;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
