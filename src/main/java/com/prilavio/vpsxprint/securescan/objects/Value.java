/*
 * Holds a field's value as a list, empty until a reply fills it.
 */
package com.prilavio.vpsxprint.securescan.objects;

import java.util.ArrayList;

/** The value of a job field: one string, or several (the addresses of a list field). */
public class Value {
    public ArrayList<String> values = new ArrayList<>();
}
