/*
 * Holds the constant ANY (-1) in a class that cannot be instantiated.
 */
package com.lanlaza.app.common.util;

class MATCH {
    public static final int ANY = -1;

    private MATCH() {}

}
