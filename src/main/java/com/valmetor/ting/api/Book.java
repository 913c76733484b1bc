package com.valmetor.ting.api;

import java.io.Serializable;

/**
 * Book model; BookBuilder fills every field from JSON except Image, Summary and Durations, so
 * those stay null for books built from the API.
 */
public class Book implements Serializable {

    /**
     * ID <br />
     * int
     */
    public int ID;

    /**
     * CI 所属类别ID <br />
     * int
     */
    public int CategoryID;

    /**
     * CC 章节数量 <br />
     * int
     */
    public int ChapterCount;

    /**
     * UC 每期更新量 <br />
     * int
     */
    public int UpdateCount;

    /**
     * DC 下载次数 <br />
     * int
     */
    public int DownloadCount;

    /**
     * 图书图片 <br />
     * String
     */
    public String Image;

    /**
     * N 图书名称 <br />
     * String
     */
    public String Name;

    /**
     * RD 播音员 <br />
     * String
     */
    public String Reader;

    /**
     * RT 评分 <br />
     * double
     */
    public double Rate;

    /**
     * Summary 摘要 <br />
     * String
     */
    public String Summary;

    /**
     * AU 作者 <br />
     * String
     */
    public String Author;

    /**
     * CD 图书CODE <br />
     * String
     */
    public String URICode;

    /**
     * Durations 时长 <br />
     * String
     */
    public String Durations;
}
