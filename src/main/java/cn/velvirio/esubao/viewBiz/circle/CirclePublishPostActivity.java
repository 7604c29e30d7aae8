/*
 * Lets the user write a post in a circle: a title, a body, a post type picked from a bottom popup,
 * and up to nine images from the picture selector. The circle ID and the type list arrive as
 * intent extras in initData. The text watchers enable the publish button while title and body are
 * non-blank and a type is chosen. Publishing runs in two stages. With images attached,
 * uploadImages starts one upload per image, and the RxBus subscribers count them down while
 * joining the returned paths into imageUrls. Once the count reaches zero, or at once when there
 * are no images, publishPostText sends the form with Retrofit and closes the screen on success.
 */
package cn.velvirio.esubao.viewBiz.circle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.circle.PostTypeList;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.event.RxEvent;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.ApiServiceImpl;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.viewBase.BaseActivity;
import cn.velvirio.esubao.viewBiz.circle.adapter.PopPostTypeAdapter;
import cn.velvirio.esubao.viewBiz.circle.srearch.GlideEngine;
import cn.velvirio.esubao.weights.LoadingDialog;
import cn.velvirio.sc_network.rxbus.RxBus;
import cn.velvirio.sc_network.rxbus.annotation.Subscribe;
import cn.velvirio.sc_network.rxbus.annotation.UseRxBus;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.language.LanguageConfig;
import com.luck.picture.lib.tools.ScreenUtils;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@UseRxBus
public class CirclePublishPostActivity extends BaseActivity {

    private static final String TAG = CirclePublishPostActivity.class.getSimpleName();
    /**
     * One cap shared by the picker's maxSelectNum and the grid adapter's setSelectMax, so the grid
     * and the gallery agree on the same limit.
     */
    public final static int MAX_SELECT_NUM = 9;

    private ImageButton ivBack;
    private TextView tvPublish;
    private EditText etPostTitle;
    private EditText etPostContent;
    private Button btnChooseType;
    private TextView tvImage;
    private RecyclerView rvImages;
    private LoadingDialog mLoadingDialog;

    /**
     * Filled from the intent in initData. A leading entry with an empty type code is dropped
     * there, and the remaining list backs the popup adapter.
     */
    private ArrayList<PostTypeList.PostType> postTypeList;
    /**
     * Null until initData picks the first type. It is read by checkAndSetPublishState and supplies
     * the postType field in publishPostText.
     */
    private PostTypeList.PostType chosenPostType;
    private PopupWindow mPopWindow;
    private GridImageAdapter imageAdapter;
    private ApiServiceImpl service;

    private String circleId;//帖子所在的圈子ID
    /**
     * Outstanding work for the current upload batch. It is created in uploadImages with the image
     * count and decremented once per upload success or skipped image.
     */
    private AtomicInteger count;
    /**
     * Comma-joined paths from upload successes, for example "a" and then "a,b". It is sent as the
     * images field only when non-empty.
     */
    private String imageUrls = "";

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_circle_publish_post;
    }

    @Override
    protected void initView() {
        ivBack = findViewById(R.id.iv_back);
        tvPublish = findViewById(R.id.tv_publish_post);
        etPostTitle = findViewById(R.id.et_post_title);
        etPostContent = findViewById(R.id.et_post_content);
        btnChooseType = findViewById(R.id.btn_choose_post_type);
        tvImage = findViewById(R.id.tv_image);
        rvImages = findViewById(R.id.rv_images);

        initImageRecyclerView();

        mLoadingDialog = new LoadingDialog(this);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.setCancelable(false);
        // Starts disabled and half transparent. The text watchers below flip it once title, body
        // and type are all present.
        tvPublish.setEnabled(false);
        tvPublish.setAlpha(0.5f);

        ivBack.setOnClickListener(v -> super.onBackPressed());
        tvPublish.setOnClickListener(v -> publishPost());
        btnChooseType.setOnClickListener(v -> showPostTypePop());
        tvImage.setOnClickListener(v -> gotoPictureSelector());
        etPostTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit of either field. Whitespace-only input counts as empty
                // because the check trims.
                checkAndSetPublishState();
            }
        });
        etPostContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkAndSetPublishState();
            }
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void initImageRecyclerView() {
        // Three columns with 2dp gaps and no outer edge spacing. The spanCount for the decoration
        // repeats this column count and must match the manager.
        FullyGridLayoutManager manager = new FullyGridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        rvImages.setLayoutManager(manager);
        int spanCount = 3; // 3 columns
        int spacing = ScreenUtils.dip2px(this, 2);
        boolean includeEdge = false;
        rvImages.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
        // The add tile opens the same picker as the image label.
        imageAdapter = new GridImageAdapter(mContext, new GridImageAdapter.onAddPicClickListener() {
            @Override
            public void onAddPicClick() {
                gotoPictureSelector();
            }
        });
        imageAdapter.setOnItemClickListener(new GridImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                List<LocalMedia> selectList = imageAdapter.getData();
                // Preview opens at the tapped position over the current selection; nothing happens
                // when the list is empty.
                if (selectList.size() > 0) {
                    PictureSelector.create(mContext)
                            .themeStyle(R.style.picture_subao_style)
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                            .isNotPreviewDownload(true)
                            .imageEngine(GlideEngine.createGlideEngine())
                            .openExternalPreview(position, selectList);
                }
            }
        });
        // Starts empty; onActivityResult later replaces this list with the picker result.
        imageAdapter.setList(new ArrayList<>());
        imageAdapter.setSelectMax(MAX_SELECT_NUM);
        rvImages.setAdapter(imageAdapter);
    }

    private void checkAndSetPublishState() {
        // All three conditions must hold. Because the text is trimmed, a title of only spaces
        // keeps the button disabled.
        if (!TextUtils.isEmpty(etPostTitle.getText().toString().trim())
                && !TextUtils.isEmpty(etPostContent.getText().toString().trim())
                && chosenPostType != null) {
            tvPublish.setEnabled(true);
            tvPublish.setAlpha(1f);
        } else {
            tvPublish.setEnabled(false);
            tvPublish.setAlpha(0.5f);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void initData() {
        // Paired with unRegister in onDestroy. It must run before any upload so that uploadSuccess
        // and uploadFailure get their tagged events.
        RxBus.getInstance().init(this);

        service = new ApiServiceImpl(this, DataModel.getUrlApi());
        circleId = getIntent().getStringExtra("circleId");
        postTypeList = getIntent().getParcelableArrayListExtra("postTypeList");
        Log.e(TAG, "initView: circleId = " + circleId + ";postTypeList = " + postTypeList);
        //移除类型编码为空的帖子类型
        if (postTypeList != null && postTypeList.size() > 0 && TextUtils.isEmpty(postTypeList.get(0).getPostTypeCode())) {
            postTypeList.remove(0);
        }
        // Without a circle ID or at least one post type no post can be built, so the screen closes
        // before the popup or default type is set up.
        if (TextUtils.isEmpty(circleId) || postTypeList == null || postTypeList.size() == 0) {
            //解析圈子ID和帖子类型时发生异常，无法正常发帖，提示用户
            Toast.makeText(getApplicationContext(), "获取圈子信息失败，请稍后重试", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        //设置默认的发帖类型
        if (postTypeList.size() > 0) {
            // The first remaining type becomes the default, so a type is set even if the popup is
            // never opened.
            chosenPostType = postTypeList.get(0);
        }
        //设置默认的发帖类型文字
        String typeStr = String.format(getResources().getString(R.string.circle_chosen_post_type), chosenPostType.getPostTypeName());
        SpannableStringBuilder builder = new SpannableStringBuilder(typeStr);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#B3B3B3")), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnChooseType.setText(builder);
        //初始化发帖类型弹窗
        initPopWindow();

        // Focus goes to the title so typing can start there.
        etPostTitle.setFocusable(true);
        etPostTitle.setFocusableInTouchMode(true);
        etPostTitle.requestFocus();
    }

    private void initPopWindow() {
        //设置pop
        @SuppressLint("InflateParams") View popView = LayoutInflater.from(this).inflate(R.layout.popup_window_custom, null);
        // Full width, wrap-content height and focusable; showPostTypePop shows it at the bottom of
        // the screen.
        mPopWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopWindow.setContentView(popView);

        TextView pop_title = popView.findViewById(R.id.pop_title);
        TextView pop_cancel = popView.findViewById(R.id.pop_cancel);
        RecyclerView rv_post = popView.findViewById(R.id.rv_custom);

        pop_title.setEnabled(false);
        pop_title.setText(getResources().getString(R.string.circle_title_post_type));
        pop_cancel.setOnClickListener(v -> mPopWindow.dismiss());

        // Built from postTypeList. The click handler reads the tapped type back through getDatas()
        // by position.
        PopPostTypeAdapter adapter = new PopPostTypeAdapter(mContext, postTypeList);
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Choosing a type replaces the default and rewrites the button label with the same
                // format and span as initData. The publish state is not re-checked here.
                chosenPostType = adapter.getDatas().get(position);
                mPopWindow.dismiss();
                //设置按钮中的显示文字
                String str = String.format(CirclePublishPostActivity.this.getResources().getString(R.string.circle_chosen_post_type),
                        chosenPostType.getPostTypeName());
                SpannableStringBuilder builder = new SpannableStringBuilder(str);
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#B3B3B3")), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                btnChooseType.setText(builder);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Returning false leaves long presses unconsumed.
                return false;
            }
        });
        rv_post.setLayoutManager(new LinearLayoutManager(mContext));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(this.getResources().getDrawable(R.drawable.item_decoration_1dp));
        rv_post.addItemDecoration(dividerItemDecoration);
        rv_post.setAdapter(adapter);

        // Outside touches dismiss the popup. Every dismissal, whether by cancel, selection or
        // outside tap, restores full window alpha through the listener.
        mPopWindow.setFocusable(true);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setOnDismissListener(() -> setBackgroundAlpha(1.0f));
    }

    /**
     * 设置屏幕背景透明度
     */
    private void setBackgroundAlpha(float bgAlpha) {
        // Dims by lowering the alpha of the whole window: 0.7 while the popup is up, and 1.0 from
        // the dismiss listener.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = bgAlpha;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(params);
    }

    /**
     * 显示发帖类型弹窗
     */
    private void showPostTypePop() {
        checkAndCloseSoftKeyboard();
        View rootView = getWindow().getDecorView();
        // Anchored to the decor view at the bottom with no offset; the alpha drop follows the show
        // call.
        mPopWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        setBackgroundAlpha(0.7f);
    }

    /**
     * 跳转到图片选择器
     */
    private void gotoPictureSelector() {
        // 进入相册
        PictureSelector.create(CirclePublishPostActivity.this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .theme(R.style.picture_subao_style)// 主题样式设置
                .isUseCustomCamera(false)// 是否使用自定义相机
                .setLanguage(LanguageConfig.CHINESE)// 设置语言
                .isPageStrategy(true)// 是否开启分页策略
                .isWithVideoImage(false)// 图片和视频是否可以同选,只在选择模式为多选时有效
                .isMaxSelectEnabledMask(true)// 选择数到了最大阀值列表是否启用蒙层效果
                .maxSelectNum(MAX_SELECT_NUM)// 最大图片选择数量 int
                .minSelectNum(1)// 最小选择数量 int
                .maxVideoSelectNum(1) // 视频最大选择数量
                .imageSpanCount(4)
                .isReturnEmpty(false)// 未选择数据时点击按钮是否可以返回
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)// 屏幕方向
                .isOriginalImageControl(false)// 是否显示原图控制按钮，如果设置为true则用户可以自由选择是否使用原图，压缩、裁剪功能将会失效
                .selectionMode(PictureConfig.MULTIPLE)// 多选
                .isPreviewImage(true)// 是否可预览图片
                .isPreviewVideo(true)// 是否可预览视频
                .isEnablePreviewAudio(false) // 是否可播放音频
                .isCamera(true)// 是否显示拍照按钮
                .isZoomAnim(true)// 图片列表点击 缩放效果
                .isEnableCrop(false)// 是否裁剪
                .isCompress(true)// 是否压缩
                .compressQuality(80)// 图片压缩后输出质量 0~ 100
                .synOrAsy(true)//同步true或异步false 压缩
                .hideBottomControls(false)// 是否显示uCrop工具栏
                .isGif(false)// 是否显示gif图片
                .freeStyleCropEnabled(true)// 裁剪框是否可拖拽
                .circleDimmedLayer(false)// 是否圆形裁剪
                .showCropFrame(true)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false
                .showCropGrid(true)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
                .isOpenClickSound(false)// 是否开启点击声音
                .selectionData(imageAdapter.getData()) // 传入已选图片
                .isPreviewEggs(false)// 预览图片时 是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中)
                .cutOutQuality(90)// 裁剪输出质量
                .minimumCompressSize(100)// 小于100kb的图片不压缩
                .forResult(PictureConfig.CHOOSE_REQUEST);//结果回调onActivityResult code
    }

    private void publishPost() {
        // The loading dialog and the disabled button block a second tap. Every failure path below
        // and in the callbacks dismisses the dialog and re-enables the button.
        mLoadingDialog.show();
        tvPublish.setEnabled(false);
        //判断发帖类型是否为空
        if (chosenPostType == null || TextUtils.isEmpty(chosenPostType.getPostTypeCode())) {
            Toast.makeText(mContext, "请先选择帖子类型", Toast.LENGTH_SHORT).show();
            mLoadingDialog.dismiss();
            tvPublish.setEnabled(true);
            return;
        }
        //判断是否需要上传图片
        if (imageAdapter.getData() != null && imageAdapter.getData().size() > 0) {
            // Cleared before each batch so that paths from an earlier attempt are not sent again.
            imageUrls = "";
            uploadImages();
        } else {
            publishPostText();
        }
    }

    private void decrementAndCheck(){
        // Whichever caller brings the count to zero sends the text post. For example, with 3
        // images, two successes plus one skipped path reach zero and publish once.
        if (count.decrementAndGet() == 0) {
            publishPostText();
        }
    }

    private void uploadImages() {
        Log.e(TAG, "uploadImages: ");
        // The counter holds the full count before any upload starts, so it reaches zero only after
        // every image has either succeeded or been skipped.
        count = new AtomicInteger(imageAdapter.getData().size());
        File filePath;
        for (LocalMedia media : imageAdapter.getData()) {
            //优先使用getRealPath，为空时再使用getPath
            if (!TextUtils.isEmpty(media.getRealPath())) {
                filePath = new File(media.getRealPath());
            } else if (!TextUtils.isEmpty(media.getPath())) {
                filePath = new File(media.getPath());
            } else {
                // An image with neither path is skipped but still counted down, so the batch can
                // finish without it. If every image is skipped, the post goes out with no images
                // field.
                decrementAndCheck();
                continue;
            }
            Log.e(TAG, "uploadImages: filePath=" + filePath.getAbsolutePath());
            // The return value is not used; completion is counted only in the subscribers below.
            service.uploadImage(filePath);
        }
    }

    @Subscribe(tag = 4000)
    private void uploadSuccess(String path) {
        // The first path starts the list and later ones append with a comma. Their order follows
        // the arrival of events, not the grid order.
        if (TextUtils.isEmpty(imageUrls)) {
            imageUrls = path;
        } else {
            imageUrls = imageUrls + "," + path;
        }
        Log.e(TAG, "uploadSuccess: path = " + path);
        decrementAndCheck();
    }

    /**
     * The counter is not reset here. The next publishPost starts a fresh counter in uploadImages,
     * and imageUrls is cleared before that.
     */
    @Subscribe(tag = 4001)
    private void uploadFailure(String error) {
        // Ends the loading state so the user can retry. A retry goes back through publishPost and
        // uploads all images again.
        mLoadingDialog.dismiss();
        tvPublish.setEnabled(true);
        Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
    }

    private void publishPostText() {
        // Title and content are trimmed the same way as in checkAndSetPublishState; the token
        // comes from DataModel.
        Map<String, String> param = new HashMap<>();
        param.put("token", DataModel.getToken());
        param.put("circleId", circleId);
        param.put("title", etPostTitle.getText().toString().trim());
        param.put("content", etPostContent.getText().toString().trim());
        param.put("postType", chosenPostType.getPostTypeCode());
        if (!TextUtils.isEmpty(imageUrls))
            param.put("images", imageUrls);

        // The call is enqueued, so the callbacks run after this method returns.
        Call<BaseBean<Integer>> call = RetrofitWrapper
                .getInstance(this)
                .create(ApiServer.class)
                .publishPost(param);
        call.enqueue(new Callback<BaseBean<Integer>>() {
            @Override
            public void onResponse(Call<BaseBean<Integer>> call, Response<BaseBean<Integer>> response) {
                // A body with an empty message counts as a failure even if its code is 0. Only
                // code 0 with a message is treated as success.
                if (response.body() != null && !TextUtils.isEmpty(response.body().getMessage())) {
                    if (response.body().getCode() != 0) {
                        mLoadingDialog.dismiss();
                        tvPublish.setEnabled(true);
                        Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        mLoadingDialog.dismiss();
                        tvPublish.setEnabled(true);
                        //发送刷新界面请求
                        RxEvent.getInstance().postEvent("circle", new Event(Event.Type.REFRESH_LIST_POST));
                        finish();
                    }

                } else {
                    mLoadingDialog.dismiss();
                    tvPublish.setEnabled(true);
                    Toast.makeText(mContext, "发帖失败，请稍后再试", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseBean<Integer>> call, Throwable t) {
                mLoadingDialog.dismiss();
                tvPublish.setEnabled(true);
                Toast.makeText(mContext, "发帖失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the grid unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // CHOOSE_REQUEST is the request code passed to forResult in gotoPictureSelector.
            // REQUEST_CAMERA is accepted here as well.
            if (requestCode == PictureConfig.CHOOSE_REQUEST || requestCode == PictureConfig.REQUEST_CAMERA) {
                List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                for (LocalMedia media : selectList) {
                    Log.e(TAG, "onActivityResult: " + media.getFileName());
                }
                // The grid list is replaced, not appended to; the picker was given the current
                // list through selectionData.
                imageAdapter.setList(selectList);
                imageAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the RxBus registration made in initData before the activity is torn down.
        RxBus.getInstance().unRegister(this);
        super.onDestroy();
    }
}
