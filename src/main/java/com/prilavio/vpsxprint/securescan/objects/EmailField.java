/*
 * Holds an e-mail field's address lists, each a ListField set through its own values.
 */
package com.prilavio.vpsxprint.securescan.objects;

import java.util.ArrayList;

/** An e-mail destination: its address lists (To, Cc, Bcc). */
public class EmailField extends Field {
    public ArrayList<ListField> fields = new ArrayList<>();
}
