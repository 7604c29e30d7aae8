// Stand-in for the app's backend server, which cannot be had here: circles, members, post types, posts, image uploads and the live video list.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import static backend.BackendServer.ApiError;
import static backend.BackendServer.ERR_DENIED;
import static backend.BackendServer.ERR_NOT_FOUND;
import static backend.BackendServer.ERR_PARAM;
import static backend.BackendServer.ERR_QUIT;
import static backend.BackendServer.Req;
import static backend.BackendServer.num;
import static backend.BackendServer.ok;
import static backend.BackendServer.page;
import static backend.BackendServer.requiredInt;
import static backend.BackendServer.trimmed;

final class CircleApi {

    private final BackendServer server;
    private final Store store;

    CircleApi(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    JsonElement handle(String path, Req r) {
        switch (path) {
            case "data/circle/pageMyCircle": return pageMyCircle(r);
            case "data/circle/query": return query(r);
            case "data/circle/getCircle": return getCircle(r);
            case "data/circle/saveCircle": return saveCircle(r);
            case "data/circle/updateCircle": return updateCircle(r);
            case "data/accRCircle/isInCircle": return isInCircle(r);
            case "data/accRCircle/intoCircle": return intoCircle(r);
            case "data/accRCircle/quitCircle": return quitCircle(r);
            case "data/postType/list": return postTypeList(r);
            case "data/postType/save": return postTypeSave(r);
            case "data/postType/edit": return postTypeEdit(r);
            case "data/postType/remove": return postTypeRemove(r);
            case "data/post/pagePost": return pagePost(r);
            case "data/post/pageHomePost": return pageHomePost(r);
            case "data/post/savePost": return savePost(r);
            case "data/post/setTop": return setPostTop(r);
            case "data/post/remove": return removePost(r);
            case "data/post/uploadImage": return uploadImage(r);
            case "data/video/list": return videoList(r);
            case "data/video/setTop": return setVideoTop(r);
            default: return null;
        }
    }

    // ---- circles ----

    private Store.Circle circle(Req r, String param) {
        Store.Circle c = store.circle(requiredInt(r, param));
        if (c == null) throw new ApiError(ERR_NOT_FOUND, "圈子不存在");
        return c;
    }

    private Store.Circle managedCircle(Req r, Store.User user, String param) {
        Store.Circle c = circle(r, param);
        if (!c.isManager(user.id)) throw new ApiError(ERR_DENIED, "只有圈子管理员可以操作");
        return c;
    }

    private JsonObject circleJson(Store.Circle c, Store.User viewer) {
        Store.Member m = c.member(viewer.id);
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("circleName", c.circleName);
        o.addProperty("slogan", c.slogan);
        o.addProperty("cover", c.cover);
        o.addProperty("coverLarge", c.coverLarge);
        o.addProperty("memberNum", c.members.size());
        o.addProperty("postNum", store.postCount(c.id));
        o.addProperty("joinStatus", m != null ? 1 : c.pending.contains(viewer.id) ? 0 : -1);
        o.addProperty("joinWay", c.joinWay);
        o.addProperty("accRole", m == null ? 0 : m.role);
        o.addProperty("isOpen", c.isOpen);
        return o;
    }

    private JsonElement pageMyCircle(Req r) {
        Store.User user = server.requireUser(r);
        String key = trimmed(r, "key");
        if (!key.equals("in") && !key.equals("manage")) throw new ApiError(ERR_PARAM, "参数key错误");
        List<Store.Circle> mine = new ArrayList<>();
        for (Store.Circle c : store.seed.circles) {
            if (key.equals("in") ? c.member(user.id) != null : c.isManager(user.id)) mine.add(c);
        }
        return ok("查询成功", page(mine, c -> circleJson(c, user), r));
    }

    private JsonElement query(Req r) {
        Store.User user = server.requireUser(r);
        String name = trimmed(r, "circleName");
        if (name.isEmpty()) throw new ApiError(ERR_PARAM, "请输入圈子名称");
        List<Store.Circle> found = new ArrayList<>();
        for (Store.Circle c : store.seed.circles) {
            if (c.circleName.contains(name)) found.add(c);
        }
        if (r.param("pageSize") == null) r.params.put("pageSize", String.valueOf(Math.max(1, found.size())));
        return ok("查询成功", page(found, c -> circleJson(c, user), r));
    }

    private JsonElement getCircle(Req r) {
        Store.User user = server.requireUser(r);
        return ok("查询成功", circleJson(circle(r, "id"), user));
    }

    private JsonElement saveCircle(Req r) {
        Store.User user = server.requireUser(r);
        String name = trimmed(r, "circleName");
        if (name.isEmpty()) throw new ApiError(ERR_PARAM, "请输入圈子名称");
        if (name.length() > 14) throw new ApiError(ERR_PARAM, "圈子名称不能超过14个字");
        String joinWay = trimmed(r, "joinWay");
        if (!joinWay.equals("0") && !joinWay.equals("1")) throw new ApiError(ERR_PARAM, "请选择加入方式");
        for (Store.Circle c : store.seed.circles) {
            if (c.circleName.equals(name)) throw new ApiError(ERR_PARAM, "圈子名称已存在");
        }
        Store.Circle c = new Store.Circle();
        for (Store.Circle x : store.seed.circles) c.id = Math.max(c.id, x.id);
        c.id++;
        c.circleName = name;
        c.joinWay = Integer.parseInt(joinWay);
        c.isOpen = c.joinWay == 0 ? 1 : 0;
        c.members.add(new Store.Member(user.id, 1));
        store.seed.circles.add(c);
        return ok("创建成功", num(c.id));
    }

    private JsonElement updateCircle(Req r) {
        Store.User user = server.requireUser(r);
        Store.Circle c = managedCircle(r, user, "id");
        if (r.param("postType") != null) {
            List<String> codes = new ArrayList<>();
            for (String code : trimmed(r, "postType").split(",")) {
                if (!code.trim().isEmpty()) codes.add(code.trim());
            }
            List<String> existing = new ArrayList<>();
            for (Store.PostType t : c.postTypes) existing.add(t.postTypeCode);
            if (codes.size() != existing.size() || !new HashSet<>(codes).equals(new HashSet<>(existing))) {
                throw new ApiError(ERR_PARAM, "帖子分类与圈子不一致，请刷新后重试");
            }
            List<Store.PostType> ordered = new ArrayList<>();
            for (String code : codes) ordered.add(c.postType(code));
            c.postTypes = ordered;
        }
        return ok("修改成功", null);
    }

    private JsonElement isInCircle(Req r) {
        Store.User user = server.requireUser(r);
        return ok("查询成功", new com.google.gson.JsonPrimitive(circle(r, "circleId").member(user.id) != null));
    }

    private JsonElement intoCircle(Req r) {
        Store.User user = server.requireUser(r);
        Store.Circle c = circle(r, "circleId");
        if (c.member(user.id) != null) return ok("您已在该圈子中", num(1));
        if (c.joinWay == 0) {
            c.members.add(new Store.Member(user.id, 0));
            return ok("加入成功", num(1));
        }
        if (c.pending.contains(user.id)) return ok("申请审核中，请耐心等待", num(0));
        c.pending.add(user.id);
        return ok("申请已提交，等待圈主审核", num(0));
    }

    private JsonElement quitCircle(Req r) {
        Store.User user = server.requireUser(r);
        Store.Circle c = circle(r, "circleId");
        Store.Member m = c.member(user.id);
        if (m == null) {
            if (c.pending.remove(Integer.valueOf(user.id))) return ok("已撤回加入申请", null);
            throw new ApiError(ERR_QUIT, "您不在该圈子中");
        }
        if (m.role == 1) throw new ApiError(ERR_QUIT, "圈主不能退出自己的圈子");
        c.members.remove(m);
        return ok("已退出圈子", null);
    }

    // ---- post types ----

    private static JsonObject postTypeJson(Store.PostType t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("postTypeName", t.postTypeName);
        o.addProperty("postTypeCode", t.postTypeCode);
        return o;
    }

    private JsonElement postTypeList(Req r) {
        server.requireUser(r);
        Store.Circle c = circle(r, "circleId");
        JsonArray list = new JsonArray();
        for (Store.PostType t : c.postTypes) list.add(postTypeJson(t));
        return ok("查询成功", NewsApi.all(list));
    }

    private JsonElement postTypeSave(Req r) {
        Store.User user = server.requireUser(r);
        Store.Circle c = managedCircle(r, user, "circleId");
        String name = trimmed(r, "postTypeName");
        if (name.isEmpty()) throw new ApiError(ERR_PARAM, "请输入分类名称");
        for (Store.PostType t : c.postTypes) {
            if (t.postTypeName.equals(name)) throw new ApiError(ERR_PARAM, "分类名称已存在");
        }
        Store.PostType t = new Store.PostType();
        t.id = store.nextPostTypeId();
        t.postTypeName = name;
        t.postTypeCode = "pt" + t.id;
        c.postTypes.add(t);
        JsonObject data = new JsonObject();
        data.add("postTypePo", postTypeJson(t));
        return ok("添加成功", data);
    }

    private Store.PostType postType(Store.Circle c, Req r) {
        Store.PostType t = c.postType(trimmed(r, "postTypeCode"));
        if (t == null) throw new ApiError(ERR_NOT_FOUND, "分类不存在");
        return t;
    }

    private JsonElement postTypeEdit(Req r) {
        Store.User user = server.requireUser(r);
        Store.Circle c = managedCircle(r, user, "circleId");
        Store.PostType t = postType(c, r);
        String name = trimmed(r, "postTypeName");
        if (name.isEmpty()) throw new ApiError(ERR_PARAM, "请输入分类名称");
        for (Store.PostType x : c.postTypes) {
            if (x != t && x.postTypeName.equals(name)) throw new ApiError(ERR_PARAM, "分类名称已存在");
        }
        t.postTypeName = name;
        return ok("修改成功", null);
    }

    private JsonElement postTypeRemove(Req r) {
        Store.User user = server.requireUser(r);
        Store.Circle c = managedCircle(r, user, "circleId");
        Store.PostType t = postType(c, r);
        c.postTypes.remove(t);
        for (Store.Post p : store.seed.posts) {
            if (p.circleId == c.id && t.postTypeCode.equals(p.postType)) p.postType = "";
        }
        return ok("删除成功", null);
    }

    // ---- posts ----

    private JsonObject postJson(Store.Post p) {
        Store.Circle c = store.circle(p.circleId);
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("circleId", p.circleId);
        o.addProperty("accId", p.accId);
        o.addProperty("title", p.title);
        o.addProperty("content", p.content);
        o.addProperty("replyNum", p.replyNum);
        o.addProperty("gmtUpdate", Store.format(p.time));
        o.addProperty("circleName", c == null ? "" : c.circleName);
        o.addProperty("isTop", p.isTop);
        Store.User author = p.accId == 0 ? null : store.user(p.accId);
        if (author != null) {
            JsonObject starter = new JsonObject();
            starter.addProperty("nickname", author.nickname);
            starter.addProperty("avatar", author.avatar == null ? "" : author.avatar);
            o.add("threadStarter", starter);
        }
        return o;
    }

    private JsonElement pagePost(Req r) {
        Store.User user = server.requireUser(r);
        Store.Circle c = circle(r, "circleId");
        if (c.joinWay == 1 && c.member(user.id) == null) throw new ApiError(ERR_DENIED, "加入圈子后才能查看帖子");
        String type = trimmed(r, "postType");
        List<Store.Post> posts = new ArrayList<>();
        for (Store.Post p : store.seed.posts) {
            if (p.circleId == c.id && (type.isEmpty() || type.equals(p.postType))) posts.add(p);
        }
        posts.sort(Comparator.comparingInt((Store.Post p) -> p.isTop).reversed()
                .thenComparing(Comparator.comparing((Store.Post p) -> p.time).reversed()));
        return ok("查询成功", page(posts, this::postJson, r));
    }

    private JsonElement pageHomePost(Req r) {
        Store.User user = server.requireUser(r);
        List<Store.Post> posts = new ArrayList<>();
        for (Store.Post p : store.seed.posts) {
            Store.Circle c = store.circle(p.circleId);
            if (c != null && c.member(user.id) != null) posts.add(p);
        }
        posts.sort(Comparator.comparing((Store.Post p) -> p.time).reversed());
        return ok("查询成功", page(posts, this::postJson, r));
    }

    private JsonElement savePost(Req r) {
        Store.User user = server.requireUser(r);
        Store.Circle c = circle(r, "circleId");
        if (c.member(user.id) == null) throw new ApiError(ERR_DENIED, "加入圈子后才能发帖");
        String title = trimmed(r, "title");
        if (title.isEmpty()) throw new ApiError(ERR_PARAM, "请输入帖子标题");
        String type = trimmed(r, "postType");
        if (c.postType(type) == null) throw new ApiError(ERR_PARAM, "请选择帖子类型");
        Store.Post p = new Store.Post();
        for (Store.Post x : store.seed.posts) p.id = Math.max(p.id, x.id);
        p.id++;
        p.circleId = c.id;
        p.accId = user.id;
        p.title = title;
        p.content = trimmed(r, "content");
        p.postType = type;
        p.time = java.time.LocalDateTime.now();
        store.seed.posts.add(p);
        return ok("发布成功", num(p.id));
    }

    private Store.Post post(Req r) {
        Store.Post p = store.post(requiredInt(r, "id"));
        if (p == null) throw new ApiError(ERR_NOT_FOUND, "帖子不存在");
        return p;
    }

    private JsonElement setPostTop(Req r) {
        Store.User user = server.requireUser(r);
        Store.Post p = post(r);
        Store.Circle c = store.circle(p.circleId);
        if (c == null || !c.isManager(user.id)) throw new ApiError(ERR_DENIED, "只有圈子管理员可以置顶");
        String isTop = trimmed(r, "isTop");
        if (!isTop.equals("0") && !isTop.equals("1")) throw new ApiError(ERR_PARAM, "参数isTop错误");
        p.isTop = Integer.parseInt(isTop);
        return ok(p.isTop == 1 ? "置顶成功" : "已取消置顶", null);
    }

    private JsonElement removePost(Req r) {
        Store.User user = server.requireUser(r);
        Store.Post p = post(r);
        Store.Circle c = store.circle(p.circleId);
        if (p.accId != user.id && (c == null || !c.isManager(user.id))) {
            throw new ApiError(ERR_DENIED, "只能删除自己的帖子");
        }
        store.seed.posts.remove(p);
        return ok("删除成功", null);
    }

    private JsonElement uploadImage(Req r) {
        server.requireUser(r);
        BackendServer.Upload file = r.files.get("upfile");
        if (file == null || file.bytes.length == 0) throw new ApiError(ERR_PARAM, "请选择要上传的图片");
        JsonObject data = new JsonObject();
        data.addProperty("path", server.storeUpload("up_post", file));
        return ok("上传成功", data);
    }

    // ---- live video ----

    private Store.User videoUser(Req r) {
        Store.User user = server.requireUser(r);
        if (!user.hasPriorityVideo) throw new ApiError(ERR_DENIED, "暂无查看直播视频的权限");
        return user;
    }

    private JsonElement videoList(Req r) {
        Store.User user = videoUser(r);
        String name = trimmed(r, "videoName");
        List<Store.Video> videos = new ArrayList<>();
        for (Store.Video v : store.seed.videos) {
            if (name.isEmpty() || v.videoName.contains(name)) videos.add(v);
        }
        // pinned first (in the order pinned), then the rest in seed order
        videos.sort(Comparator.comparingInt((Store.Video v) -> {
            int i = user.topVideos.indexOf(v.devId);
            return i < 0 ? Integer.MAX_VALUE : i;
        }));
        JsonArray list = new JsonArray();
        for (Store.Video v : videos) {
            JsonObject o = new JsonObject();
            o.addProperty("devId", v.devId);
            o.addProperty("videoName", v.videoName);
            o.addProperty("isTop", user.topVideos.contains(v.devId) ? 1 : 0);
            o.addProperty("url", server.baseUrl() + "/live/" + v.devId + ".m3u8");
            list.add(o);
        }
        return ok("查询成功", list);
    }

    private JsonElement setVideoTop(Req r) {
        Store.User user = videoUser(r);
        String devId = trimmed(r, "devId");
        Store.Video v = Store.first(store.seed.videos, x -> x.devId.equals(devId));
        if (v == null) throw new ApiError(ERR_NOT_FOUND, "视频不存在");
        String isTop = trimmed(r, "isTop");
        if (!Arrays.asList("0", "1").contains(isTop)) throw new ApiError(ERR_PARAM, "参数isTop错误");
        user.topVideos.remove(v.devId);
        if (isTop.equals("1")) user.topVideos.add(0, v.devId);
        return ok(isTop.equals("1") ? "置顶成功" : "已取消置顶", null);
    }
}
