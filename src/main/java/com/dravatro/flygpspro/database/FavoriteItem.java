/*
 * One favorite row in memory, Serializable so it fits in a Bundle.
 */
package com.dravatro.flygpspro.database;

import java.io.Serializable;

public class FavoriteItem implements Serializable{
    public String itemId;
    public String name;
    public double latitude;
    public double longitude;
    public long time;
    public int type;
}
