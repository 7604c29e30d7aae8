// Stand-in for the app's backend server, which cannot be had here: accounts, logins (phone, WeChat, DingTalk, token), SMS codes, binding, profile, counts, my comments and favours.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.ApiError;
import static backend.BackendServer.ERR_CODE;
import static backend.BackendServer.ERR_DENIED;
import static backend.BackendServer.ERR_NOT_FOUND;
import static backend.BackendServer.ERR_PHONE;
import static backend.BackendServer.ERR_TEL_USED;
import static backend.BackendServer.Req;
import static backend.BackendServer.ok;
import static backend.BackendServer.page;
import static backend.BackendServer.trimmed;

final class AccountApi {

    private final BackendServer server;
    private final Store store;
    /** DingTalk auth code -> DingTalk unionid; single use. */
    private final Map<String, String> dingTalkCodes = new HashMap<>();

    AccountApi(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    JsonElement handle(String path, Req r) {
        switch (path) {
            case "login/wxLogin": return wxLogin(r);
            case "login/dingLogin": return dingLogin(r);
            case "login/tokenLogin": return tokenLogin(r);
            case "login/phoneLogin": return phoneLogin(r);
            case "data/sms/sendSms": return sendSms(r);
            case "data/verify/telCheck": return telCheck(r);
            case "data/account/telBindNew": return telBindNew(r);
            case "data/account/existTelBind": return existTelBind(r);
            case "data/account/updateAccount": return updateAccount(r);
            case "data/account/uploadAvatar": return uploadAvatar(r);
            case "data/account/queryNum": return queryNum(r);
            case "data/baoMsg/unReadNum": return unReadNum(r);
            case "data/newsReply/pageMyReply": return pageMyReply(r);
            case "data/newsGoods/pageMyFavor": return pageMyFavor(r);
            case "data/accountSocial/unBind": return unBind(r);
            default: return null;
        }
    }

    String issueDingTalkCode(String unionid) {
        if (Store.first(store.seed.dingtalkUsers, d -> d.unionid.equals(unionid)) == null) throw new IllegalArgumentException("no DingTalk user " + unionid);
        String code = "dd" + store.newCode(12);
        dingTalkCodes.put(code, unionid);
        return code;
    }

    /** UserInfo as the app reads it, with a token of this login. */
    JsonObject userInfo(Store.User u, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("token", token);
        o.addProperty("nickname", u.nickname);
        o.addProperty("avatar", u.avatar == null ? "" : u.avatar);
        o.addProperty("telephone", u.hasPhone() ? u.telephone : "");
        o.addProperty("telBind", u.hasPhone());
        JsonArray platforms = new JsonArray();
        for (int p : u.platformList()) platforms.add(p);
        o.add("platformList", platforms);
        o.addProperty("hasPriorityVideo", u.hasPriorityVideo);
        o.addProperty("hasPriorityMarket", u.hasPriorityMarket);
        o.addProperty("extAttr", u.extAttr == null ? "" : u.extAttr);
        return o;
    }

    private JsonElement wxLogin(Req r) {
        String unionid = trimmed(r, "unionid");
        Store.User user = Store.first(store.seed.users, u -> unionid.equals(u.wechatUnionid));
        String message = "登录成功";
        if (user == null) {
            String nickname = trimmed(r, "nickname");
            user = store.newUser(nickname.isEmpty() ? "微信用户" : nickname, trimmed(r, "avatar"));
            user.wechatUnionid = unionid;
            message = "注册成功";
        }
        if (!trimmed(r, "extAttr").isEmpty()) user.extAttr = trimmed(r, "extAttr");
        if (!user.hasPhone()) message = "请绑定手机号";
        return ok(message, userInfo(user, store.newToken(user.id)));
    }

    private JsonElement dingLogin(Req r) {
        // The code is checked only against this server's own map and is used up by the lookup. No
        // request goes to DingTalk to exchange the code for the user, as a real DingTalk login
        // would make.
        String unionid = dingTalkCodes.remove(trimmed(r, "code"));
        if (unionid == null) throw new ApiError(ERR_CODE, "钉钉授权已失效，请重新授权");
        Store.DingTalkUser ding = Store.first(store.seed.dingtalkUsers, d -> d.unionid.equals(unionid));
        Store.User user = Store.first(store.seed.users, u -> unionid.equals(u.dingtalkUnionid));
        String message = "登录成功";
        if (user == null) {
            user = store.newUser(ding.nick, ding.avatar);
            user.dingtalkUnionid = unionid;
            message = "注册成功";
        }
        if (!user.hasPhone()) message = "请绑定手机号";
        return ok(message, userInfo(user, store.newToken(user.id)));
    }

    private JsonElement tokenLogin(Req r) {
        Store.User user = server.requireUser(r);
        return ok("登录成功", userInfo(user, r.param("token")));
    }

    private static boolean validPhone(String phone) {
        return phone.matches("1\\d{10}");
    }

    private JsonElement sendSms(Req r) {
        String phone = trimmed(r, "phoneNumbers");
        if (!validPhone(phone)) throw new ApiError(ERR_PHONE, "请输入正确的手机号");
        String code = store.issueSms(phone);
        System.out.println("[sms] " + phone + " " + code);
        server.recordSms(phone, code);
        return ok("验证码已发送", null);
    }

    private void checkCode(String phone, Req r) {
        String refused = store.checkSms(phone, trimmed(r, "verifyCode"));
        if (refused != null) throw new ApiError(ERR_CODE, refused);
    }

    private JsonElement phoneLogin(Req r) {
        String phone = trimmed(r, "telephone");
        if (!validPhone(phone)) throw new ApiError(ERR_PHONE, "请输入正确的手机号");
        checkCode(phone, r);
        Store.User user = store.userByPhone(phone);
        if (user == null) {
            user = store.newUser("用户" + phone.substring(7), "");
            user.telephone = phone;
        }
        return ok("登录成功", userInfo(user, store.newToken(user.id)));
    }

    private JsonElement telCheck(Req r) {
        Store.User user = server.requireUser(r);
        String phone = trimmed(r, "telephone");
        if (!user.hasPhone() || !user.telephone.equals(phone)) {
            throw new ApiError(ERR_PHONE, "手机号与当前账号不一致");
        }
        checkCode(phone, r);
        return ok("验证成功", userInfo(user, r.param("token")));
    }

    private JsonElement telBindNew(Req r) {
        Store.User user = server.requireUser(r);
        String phone = trimmed(r, "telephone");
        if (!validPhone(phone)) throw new ApiError(ERR_PHONE, "请输入正确的手机号");
        checkCode(phone, r);
        Store.User owner = store.userByPhone(phone);
        if (owner == user) return ok("已绑定该手机号", null);
        if (owner != null) {
            // the code proved the number: the account may now be merged into its owner
            store.mergeProofs.put(user.id, phone);
            throw new ApiError(ERR_TEL_USED, "该手机号已绑定其他账号");
        }
        user.telephone = phone;
        return ok("绑定成功", null);
    }

    private JsonElement existTelBind(Req r) {
        Store.User user = server.requireUser(r);
        String phone = trimmed(r, "telephone");
        if (!phone.equals(store.mergeProofs.get(user.id))) throw new ApiError(ERR_CODE, "请先验证该手机号");
        Store.User owner = store.userByPhone(phone);
        if (owner == null) throw new ApiError(ERR_NOT_FOUND, "该手机号未绑定账号");
        if (owner != user) {
            if ((user.wechatUnionid != null && owner.wechatUnionid != null)
                    || (user.dingtalkUnionid != null && owner.dingtalkUnionid != null)
                    || (user.qqOpenid != null && owner.qqOpenid != null)) {
                throw new ApiError(ERR_TEL_USED, "该手机号已绑定其他同类第三方账号，无法合并");
            }
            store.mergeInto(user, owner);
        }
        store.mergeProofs.remove(user.id);
        return ok("账号合并成功", userInfo(owner, store.newToken(owner.id)));
    }

    private JsonElement updateAccount(Req r) {
        Store.User user = server.requireUser(r);
        if (r.param("nickname") != null) user.nickname = trimmed(r, "nickname");
        if (r.param("avatar") != null) user.avatar = trimmed(r, "avatar");
        return ok("修改成功", null);
    }

    private JsonElement uploadAvatar(Req r) {
        server.requireUser(r);
        BackendServer.Upload file = r.files.get("upfile");
        JsonObject data = new JsonObject();
        data.addProperty("avatar", server.storeUpload("up_avatar", file));
        return ok("上传成功", data);
    }

    private JsonElement queryNum(Req r) {
        Store.User user = server.requireUser(r);
        int favors = 0;
        int replies = 0;
        for (Store.Favor f : store.seed.favors) if (f.accId == user.id) favors++;
        for (Store.Reply x : store.seed.replies) if (x.accId == user.id) replies++;
        JsonObject data = new JsonObject();
        data.addProperty("favorNum", favors);
        data.addProperty("replyNum", replies);
        return ok("查询成功", data);
    }

    private JsonElement unReadNum(Req r) {
        Store.User user = server.requireUser(r);
        int unread = 0;
        for (Store.Message m : store.seed.messages) if (m.accId == user.id && !m.read) unread++;
        return ok("查询成功", BackendServer.num(unread));
    }

    private JsonElement pageMyReply(Req r) {
        Store.User user = server.requireUser(r);
        List<Store.Reply> mine = new ArrayList<>();
        for (Store.Reply x : store.seed.replies) {
            if (x.accId == user.id && store.news(x.newsId) != null) mine.add(x);
        }
        mine.sort(Comparator.comparing((Store.Reply x) -> x.time).reversed());
        return ok("查询成功", page(mine, x -> {
            JsonObject o = new JsonObject();
            o.addProperty("content", x.content);
            o.addProperty("gmtCreate", Store.format(x.time));
            o.add("news", NewsApi.newsJson(store, store.news(x.newsId)));
            return o;
        }, r));
    }

    private JsonElement pageMyFavor(Req r) {
        Store.User user = server.requireUser(r);
        List<Store.Favor> mine = new ArrayList<>();
        for (Store.Favor f : store.seed.favors) {
            if (f.accId == user.id && store.news(f.newsId) != null) mine.add(f);
        }
        mine.sort(Comparator.comparing((Store.Favor f) -> f.time).reversed());
        return ok("查询成功", page(mine, f -> NewsApi.newsJson(store, store.news(f.newsId)), r));
    }

    private JsonElement unBind(Req r) {
        Store.User user = server.requireUser(r);
        int platform = BackendServer.requiredInt(r, "platformId");
        if (!user.hasPhone() && user.platformList().size() == 1) {
            throw new ApiError(ERR_DENIED, "请先绑定手机号，否则解绑后将无法登录");
        }
        if (platform == 1) user.wechatUnionid = null;
        if (platform == 2) user.dingtalkUnionid = null;
        if (platform == 3) user.qqOpenid = null;
        if (platform == 1) user.extAttr = "";
        return ok("解绑成功", null);
    }
}
