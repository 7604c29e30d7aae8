/*
 * A popular-science video with title, play count, length and cover path.
 */
package cn.velvirio.esubao.bean.news_science;

/**
 * 科普视频
 */
public class NewsVideo {

    private long id;
    private String title;
    /** 播放次数 */
    private int viewNum;
    /** 时长（秒） */
    private int duration;
    /** 封面路径（相对服务器根地址） */
    private String image;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getViewNum() {
        return viewNum;
    }

    /**
     * In seconds, so 125 means two minutes and five seconds.
     */
    public int getDuration() {
        return duration;
    }

    public String getImage() {
        return image;
    }
}
