package com.valmetor.ting.api;

import java.io.Serializable;

/**
 * Favorite keeps a subset of Book fields; it has no CategoryID, Image, Summary or Durations.
 */
public class Favorite implements Serializable {

    /**
     * ID <br />
     * int
     */
    public int ID;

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
     * AU 作者 <br />
     * String
     */
    public String Author;

    /**
     * CD 图书CODE <br />
     * String
     */
    public String URICode;
}
