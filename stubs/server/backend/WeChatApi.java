// Stand-in for the app's backend server, which cannot be had here: the WeChat web API the app calls during WeChat login (code -> access token, user info), answered for the seed's WeChat users.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import static backend.BackendServer.Req;

/**
 * GET /sns/oauth2/access_token?code=... and
 * GET /sns/userinfo?access_token=&openid=&lang=. Codes come from issueCode, as the WeChat app
 * hands them to the phone; each is good for one exchange.
 */
final class WeChatApi {

    private final BackendServer server;
    private final Store store;
    private final Map<String, Store.WeChatUser> codes = new HashMap<>();
    private final Map<String, Store.WeChatUser> accessTokens = new HashMap<>();

    WeChatApi(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    String issueCode(String unionid) {
        Store.WeChatUser user = Store.first(store.seed.wechatUsers, w -> w.unionid.equals(unionid));
        if (user == null) throw new IllegalArgumentException("no WeChat user " + unionid);
        String code = "wx" + store.newCode(16);
        codes.put(code, user);
        return code;
    }

    JsonElement handle(String path, Req r) {
        if (path.equals("/sns/oauth2/access_token")) return accessToken(r);
        if (path.equals("/sns/userinfo")) return userInfo(r);
        return null;
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", code);
        o.addProperty("errmsg", message);
        return o;
    }

    private JsonElement accessToken(Req r) {
        Store.WeChatUser user = codes.remove(r.param("code") == null ? "" : r.param("code"));
        if (user == null) return error(40029, "invalid code");
        String token = "wxat" + store.newCode(24);
        accessTokens.put(token, user);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("openid", user.openid);
        return o;
    }

    private JsonElement userInfo(Req r) {
        Store.WeChatUser user = accessTokens.get(r.param("access_token") == null ? "" : r.param("access_token"));
        if (user == null) return error(40001, "invalid credential, access_token is invalid or not latest");
        if (!user.openid.equals(r.param("openid"))) return error(40003, "invalid openid");
        JsonObject o = new JsonObject();
        o.addProperty("nickname", user.nickname);
        o.addProperty("province", user.province);
        o.addProperty("city", user.city);
        // a picture on this server, not on WeChat's
        String head = user.headimgurl == null ? "" : user.headimgurl;
        o.addProperty("headimgurl", head.startsWith("/") ? server.baseUrl() + head : head);
        o.addProperty("unionid", user.unionid);
        return o;
    }
}
