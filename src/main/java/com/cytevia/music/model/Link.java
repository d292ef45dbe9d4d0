/*
 * Serializable name and url pair; both fields start null.
 */
package com.cytevia.music.model;

import java.io.Serializable;

public final class Link implements Serializable {
    public String name;
    public String url;
}
