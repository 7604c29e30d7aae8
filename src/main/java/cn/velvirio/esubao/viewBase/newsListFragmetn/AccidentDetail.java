/*
 * Getter-only holder for an event's numeric id and its title.
 */
package cn.velvirio.esubao.viewBase.newsListFragmetn;

/**
 * 事故事件（data/event/pageEventCluster 的列表项），横幅中显示标题
 */
public class AccidentDetail {

    private long id;
    private String eventTitle;

    public long getId() {
        return id;
    }

    public String getEventTitle() {
        return eventTitle;
    }
}
