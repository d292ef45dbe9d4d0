/*
 * Scanned folder entry: name, path, count and a selection flag.
 */
package com.cytevia.music.model;

import java.io.Serializable;

public final class ScanResult implements Serializable {
    public int     count;
    public String  name;
    public String  path;
    public boolean selected;
}
