package com.prilavio.vpsxprint.securescan.objects;

/** A folder or file path chosen from a tree on the server; the value is the path ("" is the root). */
public class TreeField extends Field {
}
