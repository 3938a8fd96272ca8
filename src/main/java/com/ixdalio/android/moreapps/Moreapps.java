/*
 * Keeps an ordered list of MoreappsItem entries for one store and language, with a version number,
 * a timestamp and success and error fields that callers fill in. Entries are appended one at a
 * time with add, or setOrder rebuilds the whole list from a comma-separated uid list. size and get
 * read whichever list is current.
 */
package com.ixdalio.android.moreapps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Moreapps
{
    boolean success;

    String error;

    // Liste des moreapps
    private List<MoreappsItem> items = new ArrayList<>();

    private String language;

    private int version;

    private int store;

    /**
     * Stays 0 until setTime is called.
     */
    private long time = 0;

    public Moreapps(int store, String language)
    {
        this.store = store;
        this.language = language;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    public int getVersion()
    {
        return version;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    public int size()
    {
        return items.size();
    }

    public MoreappsItem get(int position)
    {
        return items.get(position);
    }

    public void add(MoreappsItem moreappsItem)
    {
        items.add(moreappsItem);
    }

    /**
     * A null orders string leaves the list untouched; otherwise the list is replaced, not merged,
     * and follows the order of the uids. A uid absent from the map yields a null entry, so "a,b"
     * with only "a" mapped gives size 2 and get(1) returns null.
     */
    public void setOrder(String orders, Map<String, MoreappsItem> moreappsItems)
    {
        if (orders != null)
        {
            String[] uids = orders.split(",");
            items = new ArrayList<>();
            for (int i = 0; i < uids.length; i++)
            {
                String uid = uids[i];
                MoreappsItem moreappsItem = moreappsItems.get(uid);
                items.add(moreappsItem);
            }
        }
    }

    public int getStore()
    {
        return store;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public long getTime()
    {
        return time;
    }

}
