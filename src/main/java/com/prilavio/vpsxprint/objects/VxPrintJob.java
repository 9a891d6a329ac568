/*
 * Holds one job of a personal print queue: its id, name, date and page count.
 */
package com.prilavio.vpsxprint.objects;

/**
 * A job held in a personal print queue, as listed by MxJobList.
 */
public class VxPrintJob {
    public String id;
    public String name;
    public String date;
    public int pages;
}
