package cn.velvirio.esubao.net;

import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.base.BaseList;
import cn.velvirio.esubao.bean.base.CityBean;
import cn.velvirio.esubao.bean.circle.AddPostTypeDean;
import cn.velvirio.esubao.bean.circle.CircleBean;
import cn.velvirio.esubao.bean.circle.CircleList;
import cn.velvirio.esubao.bean.circle.MsgList;
import cn.velvirio.esubao.bean.circle.PostList;
import cn.velvirio.esubao.bean.circle.PostTypeList;
import cn.velvirio.esubao.bean.livevideo.LiveVideoBean;
import cn.velvirio.esubao.bean.news.CommentAndFavorNum;
import cn.velvirio.esubao.bean.news.CommentBean;
import cn.velvirio.esubao.bean.news.HomeNewsList;
import cn.velvirio.esubao.bean.news.NewsBean;
import cn.velvirio.esubao.bean.news.NewsType;
import cn.velvirio.esubao.bean.news_science.NewsScience;
import cn.velvirio.esubao.bean.news_science.NewsVideo;
import cn.velvirio.esubao.bean.user.AvatarBean;
import cn.velvirio.esubao.bean.user.UserInfo;
import cn.velvirio.sc_network.basebean.BaseObjectResponse;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;

public interface ApiServer {

    /**
     * 根据微信用户的ID查询用户数据
     * memberCode	string	用户的唯一id
     * type	string	用户登录的平台 如：微信用户传WEIXIN
     */
    @POST("login/wxLogin")
    Call<BaseBean<UserInfo>> wxLogin(@QueryMap Map<String,String> params);

    /**
     * 钉钉登录
     * openid	string	用户的唯一id
     * type	string	用户登录的平台 如：钉钉用户传DING
     */
    @POST("login/dingLogin")
    Call<BaseBean<UserInfo>> dinglogin(@QueryMap Map<String,String> params);

    /**
     * token登录获取用户信息
     * token	string	token
     */
    @POST("login/tokenLogin")
    Call<BaseBean<UserInfo>> tokenLogin(@QueryMap Map<String,String> params);
    /**
     * 查询手机号是否存在
     * tel	string	用户的手机号
     * vcode	string	用户的验证码
     */
    @POST("data/verify/telCheck")
    Call<BaseBean<UserInfo>> checkTel(@QueryMap Map<String,String> params);

    /**
     * 用户手机登录
     * tel	string	手机号
     * password	string	密码
     */
    @POST("login/phoneLogin")
    Call<BaseBean<UserInfo>> loginWithTel(@QueryMap Map<String,String> params);

    /**
     * 当手机号已经绑定一个三方平台，在绑定另一个三方平台，合并两个用户
     *
     * phone1: string //要绑定的手机号
     * phone2: string  //用户原绑定的手机号
     * type1: string //第2个平台
     * type2: string //第一个平台
     * useUpPic: string  //是否使用当前使用的头像
     * useUpName: string  //是否使用当前的昵称
     */
    @POST("data/account/existTelBind")
    Call<BaseBean<UserInfo>> mergeAccounts(@QueryMap Map<String,String> params);

    /**
     * 用户修改/绑定手机号
     *
     *  oldTel: string  //原手机号
     *  newTel: string //新手机号
     *  ordTel: string //旧手机号验证码
     *  newTel: string //新手机号验证码
     */
    @POST("data/account/telBindNew")
    Call<BaseBean<Void>> telBindNew(@QueryMap Map<String,String> params);

    /**
     * 查询当前登录用户的消息列表
     */
    @POST("data/baoMsg/pageBaoMsg")
    Call<BaseBean<MsgList>> pageBaoMsg(@QueryMap Map<String,String> params);

    /**
     * 更新用户信息
     */
    @POST("data/account/updateAccount")
    Call<BaseBean<Void>> updateAccount(@QueryMap Map<String,String> params);

    /**
     * 查询当前登录用户的未读消息数
     */
    @POST("data/baoMsg/unReadNum")
    Call<BaseBean<Integer>> getUnReadNum(@QueryMap Map<String, String> params);

    /**
     * 查询当前用户发布的圈子列表
     * type	integer	1公开圈 2私密圈 3全部
     * order	string	排序字段 【createTm创建时间 rate热度 menberSum成员数】
     */
    @POST("data/circle/pageMyCircle")
    Call<BaseBean<CircleList>> pageMyCircle(@QueryMap Map<String, String> params);


    /**
     * 查询当前登录用户加入的组群列表
     * type	integer	1公开圈 2私密圈 3全部
     * orderType	string	排序类型【升序asc 降序desc】
     * orderName	string	排序字段 【createTm创建时间 rate热度 menberSum成员数】
     */
    @POST("data/circle/listMyCircle")
    Call<BaseBean<CircleList>> listMyCircle(@QueryMap Map<String, String> params);

    /**
     * 查询圈子列表
     * name	string	查询的条件
     */
    @FormUrlEncoded
    @POST("data/circle/query")
    Call<BaseBean<CircleList>> queryCircle(@FieldMap(encoded = true) Map<String, String> params);

    /**
     * 查询圈内是否存在当前登录用户
     * cid	integer	圈子ID
     */
    @POST("data/accRCircle/isInCircle")
    Call<BaseBean<Boolean>> getIsInCircle(@QueryMap Map<String, String> params);

    /**
     * 加入圈子
     * cid	integer	圈子ID
     * adminReply	string	申请理由【公开圈 可以不传 私有圈必传】
     */
    @POST("data/accRCircle/intoCircle")
    Call<BaseBean<Integer>> intoCircle(@QueryMap Map<String, String> params);

    /**
     * 根据圈子ID查询圈子信息
     * cid	integer	圈子ID
     */
    @POST("data/circle/getCircle")
    Call<BaseBean<CircleBean>> getCircleInfo(@QueryMap Map<String, String> params);

    /**
     * 后台创建圈子
     * circleName	string	圈子名称
     * circleType	integer	圈子类型 【1公开圈 2私密圈】
     * majorName	string	圈子专业名称
     * achievementsOther	string	圈子理论成果
     * qualificationPathRight	string	圈子专业职业证书
     * qualificationOther	string	圈子职业资格
     * circlePicPath	string	圈子图片地址
     * yjZuoJia	string	圈子作家
     * yjZuoPin	string	圈子作品
     * yjZuoZhe	string	圈子作者
     */
    @POST("data/circle/saveCircle")
    Call<BaseBean<Integer>> createCircle(@QueryMap Map<String, String> params);

    /**
     * 查询当前圈子是否存在管理员
     * majorAccHeadId	integer	专业协会表头id
     */
    @POST("data/accRCircle/isCircleManager")
    Call<BaseBean<Boolean>> getIsManager(@QueryMap Map<String, String> params);

    /**
     * 查询当前圈子视频列表
     * &circleId	圈子id
     */
    @POST("data/video/list")
    Call<BaseBean<List<LiveVideoBean>>> getLiveVideoList(@QueryMap Map<String, String> params);

    /**
     * 查询圈子帖子列表
     * circleId	integer	圈子ID
     * searchVal	string	查询条件
     * page	integer	页码
     * limit	integer	页大小
     */
    @POST("data/post/pagePost")
    Call<BaseBean<PostList>> getPostList(@QueryMap Map<String, String> params);

    /**
     * 发布帖子
     * title	string	帖子标题
     * content	string	帖子内容
     * circleId	integer	圈子id
     * picUrls	string	帖子图片地址【多个逗号分开】
     * accType	integer	用户类型【1合作，2理事】
     */
    @POST("data/post/savePost")
    Call<BaseBean<Integer>> publishPost(@QueryMap Map<String, String> params);

    /**
     * 上传圈子帖子图片
     * upfile	file	上传的文件
     */
    @Multipart
    @POST("data/post/uploadImage")
    Observable<BaseObjectResponse<Map<String,String>>> uploadImage(@Part List<MultipartBody.Part> fileList);

    /**
     * 查询帖子类型列表
     */
    @POST("data/postType/list")
    Call<BaseBean<PostTypeList>> getPostTypeList(@QueryMap Map<String, String> params);

    /**
     * 修改圈子信息
     * bigPicPath	string	圈子大头像
     * circleName	string	圈子名字
     * circleSign	string	圈子签名
     * majorName	string	圈子专业名称
     * majorAchievements	string	圈子成果
     * majorQualification	string	圈子资格
     * yjZuoZhe	string	研究作者
     * yjZuoJia	string	研究作家
     * yjZuoPin	string	研究作品
     * yjyear	date	历史时间
     * id	integer	圈子ID
     * smallPicPath	string	圈子小头像
     * permission	integer	圈子权限【1全员可发 2圈主可发】
     */
    @POST("data/circle/updateCircle")
    Call<BaseBean<Void>> updateCircle(@QueryMap Map<String, String> params);

    /**
     * 设置帖子置顶或取消置顶
     * postId	integer	帖子id
     * istop	string	【1置顶 2取消置顶】
     */
    @POST("data/post/setTop")
    Call<BaseBean<Void>> setPostTop(@QueryMap Map<String, String> params);

    /**
     * 设置视频置顶或取消置顶
     * videoId	integer	视频id
     * istop	string	【1置顶 2取消置顶】
     */
    @POST("data/video/setTop")
    Call<BaseBean<Void>> setVideoTop(@QueryMap Map<String, String> params);

    /**
     * 新增帖子类型
     * postTypeName	string	类型名称
     * accRCircleId	string	当前用户在当前圈内的身份
     * circleId	string	圈子id
     */
    @POST("data/postType/save")
    Call<BaseBean<AddPostTypeDean>> addPostType(@QueryMap Map<String, String> params);

    /**
     * 修改帖子类型
     * postTypeId	integer	要修改的类型id
     * postTypeName	string	类型名称
     */
    @POST("data/postType/edit")
    Call<BaseBean<Void>> editPostType(@QueryMap Map<String, String> params);

    /**
     * 删除帖子类型
     * postTypeId	integer	要删除的类型id
     */
    @POST("data/postType/remove")
    Call<BaseBean<Void>> removePostType(@QueryMap Map<String, String> params);

    /**
     * 删除帖子
     * postId	integer	要删除的帖子id
     *
     */
    @POST("data/post/remove")
    Call<BaseBean<Void>> deletePost(@QueryMap Map<String, String> params);

    /**
     * 查询帖子列表(包括置顶信息)
     * circleId	integer	圈子ID
     * searchVal	string	查询条件
     * postType	string	搜索的类型Id
     * page	integer	页码
     * limit	integer	页大小
     */
    @POST("data/post/pageHomePost")
    Call<BaseBean<PostList>> pageHomePost(@QueryMap Map<String, String> params);

    /**
     * 查询验证码
     * tel	string	发送人
     * tempId	string	模板id【注册:1】
     */
    @POST("data/sms/sendSms")
    Call<BaseBean<CircleList>> sendSms(@QueryMap Map<String, String> params);

    /**
     * 查询验证码
     * tel	string	发送人
     * tempId	string	模板id【注册:1】
     */
    @POST("data/sms/sendSms")
    Call<BaseBean<Object>> requestMSM(@QueryMap Map<String, String> params);

    /**
     * 分页查询快讯列表
     */
    @POST("data/news/page")
    Call<BaseBean<HomeNewsList>> getHomeNewsList(@QueryMap Map<String, String> params);

    /**
     * 查评论和点赞的数量
     * newId	integer	快讯id
     */
    @POST("data/account/queryNum")
    Call<BaseBean<CommentAndFavorNum>> requestCommentAndFavorNum(@QueryMap Map<String, String> params);

    /**
     * 退出群组
     * circleId	integer	圈子ID
     * token	string	用户token
     */
    @POST("data/accRCircle/quitCircle")
    Call<BaseBean<Void>> quitCircle(@QueryMap Map<String, String> params);

    /**
     * 获取地震基础数据
     * startDate	date	开始时间
     * endDate	date	结束时间
     * eqLevel	string	震级
     */
    @POST("data/earthquake/getData")
    Observable<JsonObject> requestEarthquakeAreaData(@Body RequestBody requestBody,@QueryMap Map<String,String> map);

    /**
     * 查询指定年份的地震数据
     */
    @POST("data/earthquake/yearData")
    Observable<JsonObject> requestEarthquakeYearData(@QueryMap Map<String, String> params);

    /**
     * 查询事故气泡
     * pageMode	integer	查询模式 【0首页 1专业协会长模块】
     */
    @POST("data/event/pageEventCluster")
    Observable<JsonObject> requestAccidentList(@QueryMap Map<String,String> params);

    /**
     * 查询事故类型统计
     * circleId	integer	圈子id【不传为系统自动选择】
     */
    @POST("data/event/countEventByType")
    Observable<JsonObject> requestAccidentData(@QueryMap Map<String,String> params);

    /**
     * 查询城市列表
     */
    @POST("data/area/listArea")
    Call<BaseList<CityBean>> getCityList(@QueryMap Map<String,String> params);

    /**
     * 点击城市名称查看指定城市信息
     * areaName	string	地区名称
     */
    @POST("data/area/view")
    Call<BaseBean<Long>> getCityViewTimes(@QueryMap Map<String,String> params);

    /**
     * 查询快讯类型列表
     *
     */
    @POST("data/newsClassify/listNewsClassify")
        Call<BaseList<NewsType>> getHomeNewsTypeList();

    /**
     * 查询快讯类型列表
     * newsType	integer	快讯类型
     */
    @POST("/api/ms/v1/data/subao/newsClassify/listNewsClassify")
    Call<BaseList<NewsType>> listNewsClassify(@QueryMap Map<String, String> params);

    /**
     * 上传头像
     * upfile	file	上传的文件
     */
    @Multipart
    @POST("data/account/uploadAvatar")
    Observable<BaseObjectResponse<AvatarBean>> uploadAvatar(@Part List<MultipartBody.Part> fileList);

    /**
     * 查询圈子快讯评论及点赞
     * newId	int	新闻Id
     * pushPcOrApp	string	1
     */
    @POST("data/newsReply/pageNewsReply")
    Call<BaseList<Void>> pageNewsReply(@QueryMap Map<String, String> params);

    /**
     * 查询我的快讯评论列表
     * pageReqMA	string	请求页
     * rowsPerPage	string	请求个数
     */
    @POST("data/newsReply/pageMyReply")
    Call<BaseList<CommentBean>> pageMyReply(@QueryMap Map<String, String> params);

    /**
     * 查看我的快讯点赞列表
     * pageReqMA	int	请求页面
     * rowsPerPage	int	请求页大小
     */
    @POST("data/newsGoods/pageMyFavor")
    Call<BaseList<NewsBean>> pageFavorNews(@QueryMap Map<String, String> params);

    /**
     * The leading slash replaces any path in the base URL, so this call goes to a fixed route on
     * the same host. It keeps working even if the configured base path changes.
     */
    @POST("/api/ms/v1/data/science/article/pageScienceArticle")
    Call<BaseList<NewsScience>> pageScienceArticle(@QueryMap Map<String, String> params);

    /**
     * Same absolute-path rule as the article list. Only the host of the base URL is used.
     */
    @POST("/api/ms/v1/data/science/video/pageScienceVideo")
    Call<BaseList<NewsVideo>> pageScienceVideo(@QueryMap Map<String, String> params);

    /**
     * 查询是否有未读的相关消息
     */
    @POST("data/related/haveUnread")
    Call<BaseBean<Boolean>> checkRelatedUnread(@QueryMap Map<String, String> params);
}
