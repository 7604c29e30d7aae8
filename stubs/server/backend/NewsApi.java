// Stand-in for the app's backend server, which cannot be had here: news categories and pages, cities, accident and earthquake statistics, science articles and videos, news replies.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.ApiError;
import static backend.BackendServer.ERR_NOT_FOUND;
import static backend.BackendServer.Req;
import static backend.BackendServer.num;
import static backend.BackendServer.ok;
import static backend.BackendServer.page;
import static backend.BackendServer.trimmed;

final class NewsApi {

    private final Store store;

    NewsApi(BackendServer server) {
        this.store = server.store;
    }

    JsonElement handle(String path, Req r) {
        switch (path) {
            case "data/newsClassify/listNewsClassify": return listTopClassify();
            case "data/news/page": return pageNews(r);
            case "data/area/listArea": return listArea();
            case "data/area/view": return viewArea(r);
            case "data/event/countEventByType": return countEventByType();
            case "data/event/pageEventCluster": return pageEventCluster(r);
            case "data/earthquake/yearData": return earthquakeYearData();
            case "data/earthquake/getData": return earthquakeData(r);
            case "data/newsReply/pageNewsReply": return pageNewsReply(r);
            default: return null;
        }
    }

    /** The absolute "/api/ms/v1/data/..." paths of the science page. */
    JsonElement science(String path, Req r) {
        switch (path) {
            case "subao/newsClassify/listNewsClassify": return listChildClassify(r);
            case "science/article/pageScienceArticle": return pageArticles(r);
            case "science/video/pageScienceVideo": return pageScienceVideos(r);
            default: return null;
        }
    }

    /** A whole list: {list} (its callers read no page counts). */
    static JsonObject all(JsonArray list) {
        JsonObject o = new JsonObject();
        o.add("list", list);
        return o;
    }

    // ---- news ----

    private static JsonObject classifyJson(Store.Classify c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("classifyName", c.classifyName);
        o.addProperty("classifyKey", c.classifyKey);
        o.addProperty("icon", c.icon);
        return o;
    }

    private JsonElement listTopClassify() {
        JsonArray list = new JsonArray();
        for (Store.Classify c : store.seed.classifies) {
            if (c.parentId == 0) list.add(classifyJson(c));
        }
        return ok("查询成功", all(list));
    }

    static JsonObject newsJson(Store store, Store.News n) {
        Store.Classify c = store.classify(n.classifyKey);
        JsonObject o = new JsonObject();
        o.addProperty("id", n.id);
        o.addProperty("newsTitle", n.newsTitle);
        o.addProperty("newsSource", n.newsSource);
        o.addProperty("relateNum", n.relateNum);
        o.addProperty("newsTime", Store.format(n.time));
        o.addProperty("images", n.images);
        o.addProperty("imageCount", n.imageCount());
        o.addProperty("isTop", n.isTop);
        o.addProperty("newsClassify", n.classifyKey);
        o.addProperty("newsClassifyName", c == null ? "" : c.classifyName);
        return o;
    }

    private JsonElement pageNews(Req r) {
        String key = trimmed(r, "classifyKey");
        String area = trimmed(r, "areaCode");
        List<Store.News> found = new ArrayList<>();
        for (Store.News n : store.seed.news) {
            if ((key.isEmpty() || key.equals(n.classifyKey)) && (area.isEmpty() || area.equals(n.areaCode))) {
                found.add(n);
            }
        }
        found.sort(Comparator.comparingInt((Store.News n) -> n.isTop).reversed()
                .thenComparing(Comparator.comparing((Store.News n) -> n.time).reversed()));
        return ok("查询成功", page(found, n -> newsJson(store, n), r));
    }

    /** The app reads only the total (how many took part). */
    private JsonElement pageNewsReply(Req r) {
        int newsId = BackendServer.requiredInt(r, "relateId");
        List<Store.Reply> replies = new ArrayList<>();
        for (Store.Reply x : store.seed.replies) {
            if (x.newsId == newsId) replies.add(x);
        }
        return ok("查询成功", page(replies, x -> new JsonObject(), r));
    }

    // ---- cities ----

    private JsonElement listArea() {
        JsonArray list = new JsonArray();
        for (Store.Area a : store.seed.areas) {
            JsonObject o = new JsonObject();
            o.addProperty("areaName", a.areaName);
            o.addProperty("areaCode", a.areaCode);
            o.addProperty("areaNameAcronym", a.areaNameAcronym);
            list.add(o);
        }
        return ok("查询成功", all(list));
    }

    private JsonElement viewArea(Req r) {
        String code = trimmed(r, "areaCode");
        for (Store.Area a : store.seed.areas) {
            if (a.areaCode.equals(code)) {
                a.viewNum++;
                return ok("查询成功", num(a.viewNum));
            }
        }
        throw new ApiError(ERR_NOT_FOUND, "城市不存在");
    }

    // ---- accident statistics ----

    /** Counts per type in the last 30 days, compared with the 30 days before. */
    private JsonElement countEventByType() {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime monthAgo = now.minusDays(30);
        LocalDateTime twoMonthsAgo = now.minusDays(60);
        Map<String, int[]> counts = new LinkedHashMap<>();
        counts.put("事故总数", new int[2]);
        for (Store.AccidentEvent e : store.seed.accidentEvents) {
            int slot = e.time.isAfter(monthAgo) ? 0 : e.time.isAfter(twoMonthsAgo) ? 1 : -1;
            if (slot < 0 || e.time.isAfter(now)) continue;
            counts.computeIfAbsent(e.eventType, k -> new int[2])[slot]++;
            counts.get("事故总数")[slot]++;
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, int[]> c : counts.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", c.getKey());
            o.addProperty("value", String.valueOf(c.getValue()[0]));
            // "-" prefix for fewer; the app adds "+" otherwise
            o.addProperty("compare", String.valueOf(c.getValue()[0] - c.getValue()[1]));
            list.add(o);
        }
        JsonObject data = all(list);
        data.addProperty("chartType", "pie"); // the app tells this reply from the event list by "pie"
        return ok("查询成功", data);
    }

    private JsonElement pageEventCluster(Req r) {
        List<Store.AccidentEvent> events = new ArrayList<>(store.seed.accidentEvents);
        events.sort(Comparator.comparing((Store.AccidentEvent e) -> e.time).reversed());
        return ok("查询成功", page(events, e -> {
            JsonObject o = new JsonObject();
            o.addProperty("id", e.id);
            o.addProperty("eventTitle", e.eventTitle);
            return o;
        }, r));
    }

    // ---- earthquakes ----

    private static int band(double level) {
        if (level < 3) return 1;
        if (level < 4) return 2;
        if (level < 5) return 3;
        if (level < 6) return 4;
        return 5;
    }

    /** Rows total, <3, 3-4, 4-5, 5-6, >=6: this year up to now vs the same part of last year. */
    private JsonElement earthquakeYearData() {
        int[] thisYear = new int[6];
        int[] lastYear = new int[6];
        int year = LocalDateTime.now().getYear();
        LocalDateTime lastYearNow = LocalDateTime.now().minusYears(1);
        for (Store.Earthquake q : store.seed.earthquakes) {
            int[] into = null;
            if (q.time.getYear() == year) into = thisYear;
            else if (q.time.getYear() == year - 1 && !q.time.isAfter(lastYearNow)) into = lastYear;
            if (into == null) continue;
            into[0]++;
            into[band(q.level)]++;
        }
        JsonArray list = new JsonArray();
        for (int i = 0; i < 6; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("value", String.valueOf(thisYear[i]));
            o.addProperty("flag", String.valueOf(thisYear[i] - lastYear[i]));
            o.addProperty("rowNum", i + 1);
            list.add(o);
        }
        return ok("查询成功", all(list));
    }

    private JsonElement earthquakeData(Req r) {
        String strLevel = trimmed(r, "strLevel");
        double minLevel = strLevel.isEmpty() ? 0 : Double.parseDouble(strLevel);
        List<Store.Earthquake> found = new ArrayList<>();
        for (Store.Earthquake q : store.seed.earthquakes) {
            if (q.level >= minLevel) found.add(q);
        }
        found.sort(Comparator.comparing((Store.Earthquake q) -> q.time).reversed());
        return ok("查询成功", page(found, q -> {
            JsonObject o = new JsonObject();
            o.addProperty("id", q.id);
            o.addProperty("areaCode", q.areaCode);
            o.addProperty("coordinate", q.coordinate);
            o.addProperty("depth", q.depth);
            o.addProperty("level", q.level);
            o.addProperty("cateId", q.cateId);
            o.addProperty("location", q.location);
            o.addProperty("eventTimeStr", Store.format(q.time));
            return o;
        }, r));
    }

    // ---- science ----

    private JsonElement listChildClassify(Req r) {
        int parentId = BackendServer.intParam(r, "parentId", 0);
        String active = trimmed(r, "isActive");
        JsonArray list = new JsonArray();
        for (Store.Classify c : store.seed.classifies) {
            if (c.parentId == parentId && (active.isEmpty() || active.equals(String.valueOf(c.isActive)))) {
                list.add(classifyJson(c));
            }
        }
        return ok("查询成功", all(list));
    }

    /** Whether the classify keyed "key" is the one keyed "ancestor" or lies below it. */
    private boolean within(String key, String ancestor) {
        Store.Classify c = store.classify(key);
        while (c != null && !c.classifyKey.equals(ancestor)) {
            int parentId = c.parentId;
            c = Store.first(store.seed.classifies, x -> x.id == parentId);
        }
        return c != null;
    }

    private JsonElement pageArticles(Req r) {
        String key = trimmed(r, "classifyKey");
        List<Store.Article> found = new ArrayList<>();
        for (Store.Article a : store.seed.articles) {
            if (key.isEmpty() || within(a.classifyKey, key)) found.add(a);
        }
        if (key.isEmpty()) {
            // the hot list: most read first
            found.sort(Comparator.comparingInt((Store.Article a) -> a.viewNum).reversed());
        } else {
            found.sort(Comparator.comparing((Store.Article a) -> a.time).reversed());
        }
        return ok("查询成功", page(found, a -> {
            JsonObject o = new JsonObject();
            o.addProperty("id", a.id);
            o.addProperty("yjkpTitle", a.yjkpTitle);
            o.addProperty("yjkpAbstract", a.yjkpAbstract);
            o.addProperty("cover", a.cover);
            return o;
        }, r));
    }

    private JsonElement pageScienceVideos(Req r) {
        String key = trimmed(r, "classifyKey");
        List<Store.ScienceVideo> found = new ArrayList<>();
        for (Store.ScienceVideo v : store.seed.scienceVideos) {
            if (key.isEmpty() || key.equals(v.classifyKey)) found.add(v);
        }
        return ok("查询成功", page(found, v -> {
            JsonObject o = new JsonObject();
            o.addProperty("id", v.id);
            o.addProperty("title", v.title);
            o.addProperty("viewNum", v.viewNum);
            o.addProperty("duration", v.duration);
            o.addProperty("image", v.image);
            return o;
        }, r));
    }
}
