/*
 * Gives handlers and callbacks the parser's results. item may be the request object itself, and
 * item and list stay null when the reply held none.
 */
package com.prilavio.vpsxprint.requests;

import java.util.ArrayList;

/** A parsed reply: its fault (never null), its object and its list. */
public class VxResponse {
    public VxXmlParser xmlParser;
    public VxFaultItem vxFaultItem;
    public Object item;
    public ArrayList<?> list;

    public VxResponse(VxXmlParser xmlParser) {
        this.xmlParser = xmlParser;
        this.vxFaultItem = xmlParser.vxFaultItem;
        this.item = xmlParser.parseObject;
        this.list = xmlParser.parseArray;
    }
}
