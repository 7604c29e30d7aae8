// Stand-in for the app's backend server, which cannot be had here: the server's state, loaded from seed.json and changed by the calls.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Everything the server knows. Times in the seed are offsets from "now" (minutesAgo, daysAgo, or a
 * position inside this / last year for earthquakes) and become dates when the seed is loaded.
 * Wall time comes from java.time, so it is the real clock also inside a Robolectric sandbox.
 * Callers hold the store's lock (BackendServer runs every call synchronized on it).
 */
final class Store {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // ---- seed model (field names = seed keys) ----

    static class User {
        int id;
        String nickname = "";
        String avatar = "";
        String telephone = "";
        String wechatUnionid;
        String dingtalkUnionid;
        String qqOpenid;
        String extAttr = "";
        boolean hasPriorityVideo;
        boolean hasPriorityMarket;
        List<String> topVideos = new ArrayList<>();

        boolean hasPhone() {
            return telephone != null && !telephone.isEmpty();
        }

        List<Integer> platformList() {
            List<Integer> list = new ArrayList<>();
            if (wechatUnionid != null) list.add(1);
            if (dingtalkUnionid != null) list.add(2);
            if (qqOpenid != null) list.add(3);
            return list;
        }
    }

    static class WeChatUser {
        String unionid;
        String openid;
        String nickname;
        String headimgurl;
        String province;
        String city;
    }

    static class DingTalkUser {
        String unionid;
        String nick;
        String avatar = "";
    }

    static class Member {
        int accId;
        int role; // 0 member, 1 owner, 2 administrator

        Member() {
        }

        Member(int accId, int role) {
            this.accId = accId;
            this.role = role;
        }
    }

    static class PostType {
        int id;
        String postTypeName;
        String postTypeCode;
    }

    static class Circle {
        int id;
        String circleName;
        String slogan = "";
        String cover = "";
        String coverLarge = "";
        int joinWay; // 0 open, 1 approval
        int isOpen = 1;
        List<Member> members = new ArrayList<>();
        List<Integer> pending = new ArrayList<>();
        List<PostType> postTypes = new ArrayList<>();

        Member member(int accId) {
            return first(members, m -> m.accId == accId);
        }

        boolean isManager(int accId) {
            Member m = member(accId);
            return m != null && (m.role == 1 || m.role == 2);
        }

        PostType postType(String code) {
            return first(postTypes, t -> t.postTypeCode.equals(code));
        }
    }

    static class Post {
        int id;
        int circleId;
        int accId; // 0: posted by the system, no thread starter
        String title;
        String content = "";
        String postType = "";
        int replyNum;
        int isTop;
        long minutesAgo;
        transient LocalDateTime time;
    }

    static class Classify {
        int id;
        int parentId;
        int isActive;
        String classifyName;
        String classifyKey;
        String icon = "";
    }

    static class News {
        int id;
        String newsTitle;
        String newsSource;
        int relateNum;
        String classifyKey;
        String areaCode = "";
        String images = "";
        int isTop;
        long minutesAgo;
        transient LocalDateTime time;

        int imageCount() {
            return images == null || images.isEmpty() ? 0 : images.split(",").length;
        }
    }

    static class Area {
        String areaName;
        String areaCode;
        String areaNameAcronym;
        long viewNum;
    }

    static class Reply {
        int newsId;
        int accId;
        String content;
        long minutesAgo;
        transient LocalDateTime time;
    }

    static class Favor {
        int newsId;
        int accId;
        long minutesAgo;
        transient LocalDateTime time;
    }

    static class Message {
        int accId;
        boolean read;
    }

    static class Video {
        String devId;
        String videoName;
    }

    static class AccidentEvent {
        int id;
        String eventTitle;
        String eventType;
        double daysAgo;
        transient LocalDateTime time;
    }

    static class Earthquake {
        long id;
        String areaCode;
        String coordinate;
        String location;
        String cateId;
        double depth;
        double level;
        int yearsAgo;   // 0 this year, 1 last year
        double yearPos; // 0..1 of the part of that year up to today's date
        transient LocalDateTime time;
    }

    static class Article {
        int id;
        String yjkpTitle;
        String yjkpAbstract;
        String cover = "";
        String classifyKey;
        int viewNum;
        long minutesAgo;
        transient LocalDateTime time;
    }

    static class ScienceVideo {
        int id;
        String title;
        String image = "";
        String classifyKey;
        int viewNum;
        int duration;
    }

    static class Seed {
        List<User> users = new ArrayList<>();
        List<WeChatUser> wechatUsers = new ArrayList<>();
        List<DingTalkUser> dingtalkUsers = new ArrayList<>();
        List<Circle> circles = new ArrayList<>();
        List<Post> posts = new ArrayList<>();
        List<Classify> classifies = new ArrayList<>();
        List<News> news = new ArrayList<>();
        List<Area> areas = new ArrayList<>();
        List<Reply> replies = new ArrayList<>();
        List<Favor> favors = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
        List<Video> videos = new ArrayList<>();
        List<AccidentEvent> accidentEvents = new ArrayList<>();
        List<Earthquake> earthquakes = new ArrayList<>();
        List<Article> articles = new ArrayList<>();
        List<ScienceVideo> scienceVideos = new ArrayList<>();
    }

    /** An SMS code "sent" to a number: single use, valid five minutes. */
    static class SmsCode {
        final String code;
        final Instant expires;

        SmsCode(String code, Instant expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    // ---- state ----

    final Seed seed;
    final JsonElement seedTree;
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, SmsCode> smsCodes = new HashMap<>();
    /** accId -> telephone that account proved with a code but which belongs to another account. */
    final Map<Integer, String> mergeProofs = new HashMap<>();
    /** How far the server's clock is ahead of the wall clock (BackendServer.advanceClock). */
    Duration clockShift = Duration.ZERO;
    private final SecureRandom random = new SecureRandom();

    private Store(Seed seed, JsonElement seedTree) {
        this.seed = seed;
        this.seedTree = seedTree;
        resolveTimes(LocalDateTime.now());
    }

    static Store load(String resource) throws IOException {
        InputStream in = Store.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("seed not on the class path: " + resource);
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // lenient parsing skips the leading "//" comment line
            JsonElement tree = JsonParser.parseReader(reader);
            return new Store(new Gson().fromJson(tree, Seed.class), tree);
        }
    }

    private void resolveTimes(LocalDateTime now) {
        for (Post p : seed.posts) p.time = now.minusMinutes(p.minutesAgo);
        for (News n : seed.news) n.time = now.minusMinutes(n.minutesAgo);
        for (Reply r : seed.replies) r.time = now.minusMinutes(r.minutesAgo);
        for (Favor f : seed.favors) f.time = now.minusMinutes(f.minutesAgo);
        for (Article a : seed.articles) a.time = now.minusMinutes(a.minutesAgo);
        for (AccidentEvent e : seed.accidentEvents) e.time = now.minusMinutes((long) (e.daysAgo * 24 * 60));
        for (Earthquake q : seed.earthquakes) {
            // placed inside the same part of its year as today is of this year, so "this year vs last year"
            // compares equal spans whatever the date
            LocalDateTime end = now.minusYears(q.yearsAgo);
            LocalDateTime start = LocalDate.of(end.getYear(), 1, 1).atStartOfDay();
            long span = Duration.between(start, end).getSeconds();
            q.time = start.plusSeconds((long) (span * q.yearPos));
        }
    }

    // ---- helpers ----

    /** The server's clock: SMS codes expire by it. */
    Instant now() {
        return Instant.now().plus(clockShift);
    }

    static String format(LocalDateTime time) {
        return time == null ? "" : TIME.format(time);
    }

    String newToken(int accId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, accId);
        return token;
    }

    String newCode(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    User userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        Integer id = tokens.get(token);
        return id == null ? null : user(id);
    }

    static <T> T first(List<T> list, Predicate<T> test) {
        for (T x : list) {
            if (test.test(x)) return x;
        }
        return null;
    }

    User user(int id) {
        return first(seed.users, u -> u.id == id);
    }

    User userByPhone(String phone) {
        return first(seed.users, u -> phone.equals(u.telephone));
    }

    User newUser(String nickname, String avatar) {
        User u = new User();
        int max = 0;
        for (User x : seed.users) max = Math.max(max, x.id);
        u.id = max + 1;
        u.nickname = nickname == null ? "" : nickname;
        u.avatar = avatar == null ? "" : avatar;
        seed.users.add(u);
        return u;
    }

    Circle circle(int id) {
        return first(seed.circles, c -> c.id == id);
    }

    Post post(int id) {
        return first(seed.posts, p -> p.id == id);
    }

    News news(int id) {
        return first(seed.news, n -> n.id == id);
    }

    Classify classify(String key) {
        return first(seed.classifies, c -> c.classifyKey.equals(key));
    }

    int nextPostTypeId() {
        int max = 0;
        for (Circle c : seed.circles) {
            for (PostType t : c.postTypes) max = Math.max(max, t.id);
        }
        return max + 1;
    }

    int postCount(int circleId) {
        int n = 0;
        for (Post p : seed.posts) {
            if (p.circleId == circleId) n++;
        }
        return n;
    }

    /** Stores the number's code, replacing an earlier one. */
    String issueSms(String phone) {
        String code = newCode(6);
        smsCodes.put(phone, new SmsCode(code, now().plus(Duration.ofMinutes(5))));
        return code;
    }

    /** Uses up the number's code; null when it matched, else the reason for refusing it. */
    String checkSms(String phone, String code) {
        SmsCode sent = phone == null ? null : smsCodes.get(phone);
        if (code == null || code.isEmpty()) return "请输入验证码";
        if (sent == null) return "请先获取验证码";
        if (now().isAfter(sent.expires)) {
            smsCodes.remove(phone);
            return "验证码已过期，请重新获取";
        }
        if (!sent.code.equals(code)) return "验证码错误";
        smsCodes.remove(phone);
        return null;
    }

    /** Moves everything of account "from" to account "to" and removes "from" with its tokens. */
    void mergeInto(User from, User to) {
        if (to.wechatUnionid == null) to.wechatUnionid = from.wechatUnionid;
        if (to.dingtalkUnionid == null) to.dingtalkUnionid = from.dingtalkUnionid;
        if (to.qqOpenid == null) to.qqOpenid = from.qqOpenid;
        if (to.extAttr == null || to.extAttr.isEmpty()) to.extAttr = from.extAttr;
        if (to.avatar == null || to.avatar.isEmpty()) to.avatar = from.avatar;
        to.hasPriorityVideo |= from.hasPriorityVideo;
        to.hasPriorityMarket |= from.hasPriorityMarket;
        for (String devId : from.topVideos) {
            if (!to.topVideos.contains(devId)) to.topVideos.add(devId);
        }
        for (Post p : seed.posts) if (p.accId == from.id) p.accId = to.id;
        for (Reply r : seed.replies) if (r.accId == from.id) r.accId = to.id;
        for (Message m : seed.messages) if (m.accId == from.id) m.accId = to.id;
        List<Favor> favors = new ArrayList<>(seed.favors);
        for (Favor f : favors) {
            if (f.accId != from.id) continue;
            boolean dup = false;
            for (Favor g : seed.favors) dup |= g.accId == to.id && g.newsId == f.newsId;
            if (dup) seed.favors.remove(f); else f.accId = to.id;
        }
        for (Circle c : seed.circles) {
            Member m = c.member(from.id);
            if (m != null) {
                c.members.remove(m);
                Member t = c.member(to.id);
                if (t == null) {
                    c.members.add(new Member(to.id, m.role));
                } else if (m.role != 0 && (t.role == 0 || m.role < t.role)) {
                    t.role = m.role;
                }
            }
            if (c.pending.remove(Integer.valueOf(from.id)) && c.member(to.id) == null
                    && !c.pending.contains(to.id)) {
                c.pending.add(to.id);
            }
        }
        tokens.values().removeIf(id -> id == from.id);
        mergeProofs.remove(from.id);
        seed.users.remove(from);
    }
}
