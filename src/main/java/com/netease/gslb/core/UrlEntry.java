/*
 * Holds one candidate stream URL with its CDN type, priority and weight; cdnType starts as
 * "unknown" and both numbers start at zero. clone is shallow, which suffices since every field is
 * a String or int.
 */
package com.netease.gslb.core;

import lombok.Lombok;

public class UrlEntry implements Cloneable{
    public String url = null;
    public String cdnType = "unknown";
    public int priority = 0;
    public int weight = 0;

    public UrlEntry(String url){
        this.url = url;
    }

    @Override
    public String toString(){
        return "GslbResult {url:" + this.url + ", cndType:" + this.cdnType + ", priority:" + this.priority + ", weight:" + this.weight + "}";
    }

    @Override
    public UrlEntry clone() throws CloneNotSupportedException {
        try {
            return (UrlEntry)super.clone();
        }catch (Throwable tr){
            throw Lombok.sneakyThrow(tr);
        }
    }
}
