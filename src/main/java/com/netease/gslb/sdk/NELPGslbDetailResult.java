/*
 * Detailed outcome of one query: the resolved entries plus HTTP status, stage timestamps and any
 * exception, copied field by field in NELPGslb.queryDetailResult.
 */
package com.netease.gslb.sdk;

import java.util.List;

import org.json.JSONObject;

public class NELPGslbDetailResult {
    /**
     * Each entry carries url, cdnType, priority and weight; as delivered by queryDetailResult the
     * list is never null but may be empty.
     */
    public List<NELPGslbResult> gslbResults;
    public String originalUrl = null;        //原始地址
    public int httpResponseCode = 0;         //gslb http接口返回码
    public long taskAddTime = 0;             //查询任务添加到任务队列时间
    public long taskStartTime = 0;           //查询任务开始执行时间
    public long taskEndTime = 0;             //查询任务完成时间
    public long gslbHttpStartTime = 0;    //gslb服务器请求开始时间
    public long gslbHttpEndTime = 0;      //gslb服务器请求结束时间
    public boolean urlSorted = false;          //订单是否进行了快速测速和过滤
    public long urlSortStartTime = 0;         //订单开始排序时间
    public long urlSortEndTime = 0;           //订单排序结束时间
    public Exception exception = null;     //异常
    public JSONObject responseJson = null;  //http接口返回的json对象
}
