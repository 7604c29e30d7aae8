/*
 * Lets a user manage the post categories of one circle: it loads them from the server, adds,
 * renames and deletes them through confirmation dialogs, and commits their order. Every request
 * carries the login token and the circle id read from the launching intent. Each add, rename or
 * delete response updates the shared postTypeList in place and then calls notifyDataSetChanged, so
 * the screen follows the server without reloading. The commit button joins the list's codes, in
 * their current order, into one comma-separated value and closes the screen once the server
 * accepts it.
 */
package cn.velvirio.esubao.viewBiz.circle;

import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.circle.AddPostTypeDean;
import cn.velvirio.esubao.bean.circle.PostTypeList;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.viewBase.BaseActivity;
import cn.velvirio.esubao.viewBiz.circle.adapter.PostTypeAdapter;
import cn.velvirio.esubao.weights.CustomDialog;
import cn.velvirio.esubao.weights.LoadingDialog;

import com.flyco.dialog.listener.OnBtnClickL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostTypeSettingActivity extends BaseActivity {
    public static final String TAG = PostTypeSettingActivity.class.getSimpleName();
    private ImageButton btnBack;
    private TextView btnCommit;
    private RecyclerView rvPostType;
    private LinearLayout llAddPostType;
    /**
     * Read in initView and sent by every request below, so initView has to run before any request
     * is built.
     */
    String circleId;
    /**
     * Single list shared by the adapter and every network callback; the order it holds when commit
     * is pressed is the order that saveSort submits.
     */
    List<PostTypeList.PostType> postTypeList = new ArrayList<>();
    private PostTypeAdapter postTypeAdapter;

    @Override
    protected void initView() {
        circleId  = getIntent().getStringExtra("circleId");
        btnBack = findViewById(R.id.btn_back);
        btnCommit = findViewById(R.id.btn_commit);
        rvPostType = findViewById(R.id.rv_post_type);
        llAddPostType = findViewById(R.id.ll_add_post_type);
        // Both the add button inside the row and the row itself open the same add dialog.
        llAddPostType.findViewById(R.id.ib_add_or_delete).setOnClickListener(v -> showPostTypeAddDialog());
        llAddPostType.setOnClickListener(v -> showPostTypeAddDialog());

        btnBack.setOnClickListener(v -> mContext.onBackPressed());
        btnCommit.setOnClickListener(v -> saveSort());

        // The adapter gets this same list and reports row positions back through the listener; the
        // delete and edit dialogs use those positions to look up the item in postTypeList.
        postTypeAdapter = new PostTypeAdapter(this, postTypeList);
        postTypeAdapter.setPostTypeListener(new PostTypeAdapter.PostTypeListener() {
            @Override
            public void onDeletePostListener(int position) {
                showPostTypeDeleteDialog(position);
            }

            @Override
            public void onEditPostListener(int position) {
                Log.e(TAG, "onEditPostListener: " );
                showPostTypeEditDialog(position);
            }
        });
        rvPostType.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.item_decoration_1dp));
        rvPostType.addItemDecoration(dividerItemDecoration);
        rvPostType.setAdapter(postTypeAdapter);

        // Attaches the adapter's own touch callback to the RecyclerView, so touch gestures on rows
        // are handled by the adapter.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(postTypeAdapter.getCallback());
        itemTouchHelper.attachToRecyclerView(rvPostType);
    }

    @Override
    protected void initData() {
        // The first load happens here, after initView has set circleId and the adapter.
        getPostType();
    }

    private void getPostType(){
        Map<String, String> params = new HashMap<>();
        params.put("token", DataModel.getToken());
        params.put("circleId", circleId);

        // The progress dialog is dismissed in both onResponse and onFailure, so a failed request
        // does not leave it on screen.
        LoadingDialog.showProgressDialog(this);
        ApiServer apiServer = RetrofitWrapper.getInstance(this).create(ApiServer.class);
        Call<BaseBean<PostTypeList>> call = apiServer.getPostTypeList(params);
        call.enqueue(new Callback<BaseBean<PostTypeList>>() {
            @Override
            public void onResponse(Call<BaseBean<PostTypeList>> call, Response<BaseBean<PostTypeList>> response) {
                LoadingDialog.dismissDialog();
                if(response.body() != null && response.body().getData() != null){
                    // Appends to whatever the list already holds rather than replacing it; when
                    // the body or its data is null, nothing changes and no message is shown.
                    postTypeList.addAll(response.body().getData().getList());
                    postTypeAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<BaseBean<PostTypeList>> call, Throwable t) {
                LoadingDialog.dismissDialog();
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_post_type_setting;
    }

    /**
     * Dialog with a text input; confirming with a non-empty name sends an add request.
     */
    private void showPostTypeAddDialog(){
        CustomDialog dialog = new CustomDialog(this);

        dialog.title(getResources().getString(R.string.circle_post_type_add))
                .content(getResources().getString( R.string.circle_post_type_name))
                .btnNum(2)
                .isInputShow(true)
                .btnText(getResources().getString(R.string.global_cancel), getResources().getString(R.string.global_ok));
        dialog.setOnBtnClickL(
                //取消监听
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                },
                //确定监听
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        // 添加分类
                        if(TextUtils.isEmpty(dialog.getInputStr())){
                            Toast.makeText(mContext, "请先输入分类名称", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The dialog closes right after the request is queued; the new row appears
                        // only when a success response arrives.
                        addPostType(dialog.getInputStr());
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
        );
        // With outside taps and back presses disabled, only the two buttons can close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showPostTypeDeleteDialog(int position){
        // The item is captured when the dialog opens, and deletePostType later removes it by
        // object rather than by position.
        PostTypeList.PostType postType = postTypeList.get(position);
         CustomDialog dialog = new CustomDialog(this);
         dialog.widthScale(0.75f).title(getResources().getString(R.string.circle_post_type_delete))
                 .btnNum(2)
                 .btnText(getResources().getString(R.string.global_cancel), getResources().getString(R.string.global_ok));
         // Cancel only closes the dialog; confirm queues the delete request and closes the dialog
         // without waiting for the answer.
         dialog.setOnBtnClickL(
                 //取消监听
                 new OnBtnClickL() {
                     @Override
                     public void onBtnClick() {
                         if (dialog.isShowing()) {
                             dialog.dismiss();
                         }
                     }
                 },
                 //确定监听
                 new OnBtnClickL() {
                     @Override
                     public void onBtnClick() {
                         // 删除分类
                         deletePostType(postType);
                         if (dialog.isShowing()) {
                             dialog.dismiss();
                         }
                     }
                 }
         );
         dialog.setCanceledOnTouchOutside(false);
         dialog.setCancelable(false);
        dialog.show();
    }

    private void showPostTypeEditDialog(int position){
        // The captured object is renamed in place on success, so the adapter shows the new name
        // after the refresh.
        PostTypeList.PostType postType = postTypeList.get(position);

        CustomDialog dialog = new CustomDialog(this);

        dialog.title(getResources().getString(R.string.circle_post_type_edit)).isInputShow(true)
                .content(getResources().getString( R.string.circle_post_type_name)).btnNum(2)
                .btnText(getResources().getString(R.string.global_cancel), getResources().getString(R.string.global_ok))
                .btnTextSize(14f, 14f);
        dialog.setOnBtnClickL(
                //取消监听
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                },
                //确定监听
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        // 修改分类
                        if(TextUtils.isEmpty(dialog.getInputStr())){
                            Toast.makeText(mContext, "请先输入分类名称", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Sends the item's code with the new name; the local name changes only
                        // after the server reports success.
                        editPostType(postType, dialog.getInputStr());
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
        );
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Identifies the category by its postTypeCode within the circle.
     */
    private void deletePostType(PostTypeList.PostType postType){
        Map<String, String> params = new HashMap<>();
        params.put("token", DataModel.getToken());
        params.put("circleId", circleId);
        params.put("postTypeCode", postType.getPostTypeCode());

        ApiServer apiServer = RetrofitWrapper.getInstance(this).create(ApiServer.class);
        Call<BaseBean<Void>> call = apiServer.removePostType(params);
        call.enqueue(new Callback<BaseBean<Void>>() {
            @Override
            public void onResponse(Call<BaseBean<Void>> call, Response<BaseBean<Void>> response) {
                // A code of 0 counts as success; any other code shows the server's message, and a
                // null body shows nothing.
                if(response.body() != null && response.body().getCode() == 0){
                    // remove(Object) drops the captured item wherever it now sits, so rows that
                    // shifted while the request ran do not cause the wrong item to be removed.
                    postTypeList.remove(postType);
                    postTypeAdapter.notifyDataSetChanged();
                } else if (response.body() != null){
                    Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseBean<Void>> call, Throwable t) {
                // Network or parse failures only show a toast; the list is left as it was.
                Toast.makeText(mContext, "请求数据失败，请检查网络稍后再试", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * The server creates the category and returns its id and code, which later edit, delete and
     * sort calls need.
     */
    private void addPostType(String postTypeName){
        Map<String, String> params = new HashMap<>();
        params.put("token", DataModel.getToken());
        params.put("circleId", circleId);
        params.put("postTypeName", postTypeName);

        ApiServer apiServer = RetrofitWrapper.getInstance(this).create(ApiServer.class);
        Call<BaseBean<AddPostTypeDean>> call = apiServer.addPostType(params);
        call.enqueue(new Callback<BaseBean<AddPostTypeDean>>() {
            @Override
            public void onResponse(Call<BaseBean<AddPostTypeDean>> call, Response<BaseBean<AddPostTypeDean>> response) {
                if(response.body() != null && response.body().getCode() == 0){
                    // Builds a local entry from the returned id, name and code, so the new row can
                    // be renamed, deleted or sorted without a reload.
                    AddPostTypeDean.PostTypePoBean postTypePoBean = response.body().getData().getPostTypePo();
                    postTypeList.add(new PostTypeList.PostType(postTypePoBean.getId(), postTypePoBean.getPostTypeName(), postTypePoBean.getPostTypeCode()));
                    postTypeAdapter.notifyDataSetChanged();
                } else if (response.body() != null){
                    Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseBean<AddPostTypeDean>> call, Throwable t) {
                Toast.makeText(mContext, "请求数据失败，请检查网络稍后再试", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Sends the new name together with the existing code; the code is left unchanged.
     */
    private void editPostType(PostTypeList.PostType postType, String newPostTypeName){
        Map<String, String> params = new HashMap<>();
        params.put("token", DataModel.getToken());
        params.put("circleId", circleId);
        params.put("postTypeName", newPostTypeName);
        params.put("postTypeCode", postType.getPostTypeCode());

        ApiServer apiServer = RetrofitWrapper.getInstance(this).create(ApiServer.class);
        Call<BaseBean<Void>> call = apiServer.editPostType(params);
        call.enqueue(new Callback<BaseBean<Void>>() {
            @Override
            public void onResponse(Call<BaseBean<Void>> call, Response<BaseBean<Void>> response) {
                if(response.body() != null && response.body().getCode() == 0){
                    // Mutates the object held in postTypeList, so no list insert or remove is
                    // needed.
                    postType.setPostTypeName(newPostTypeName);
                    postTypeAdapter.notifyDataSetChanged();
                } else if (response.body() != null){
                    Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseBean<Void>> call, Throwable t) {
                Toast.makeText(mContext, "请求数据失败，请检查网络稍后再试", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Commits the current order of postTypeList to the circle through the circle update request.
     */
    private void saveSort(){
        // Required guard: getSortTypeCode would call substring(0, -1) on an empty builder and
        // throw, so an empty list sends nothing.
        if(postTypeList.size() == 0){
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", DataModel.getToken());
        // This request names the circle with the key "id", unlike the "circleId" key used by the
        // category requests.
        params.put("id", circleId);
        params.put("postType", getSortTypeCode());

        ApiServer apiServer = RetrofitWrapper.getInstance(this).create(ApiServer.class);
        Call<BaseBean<Void>> call = apiServer.updateCircle(params);
        call.enqueue(new Callback<BaseBean<Void>>() {
            @Override
            public void onResponse(Call<BaseBean<Void>> call, Response<BaseBean<Void>> response) {
                if(response.body() != null && response.body().getCode() == 0) {
                    Toast.makeText(mContext, "修改成功", Toast.LENGTH_SHORT).show();
                    // The screen closes only on a success code; on an error code it stays open and
                    // shows the message, so the user can retry.
                    finish();
                } else if (response.body() != null){
                    Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseBean<Void>> call, Throwable t) {
                Toast.makeText(mContext, "请求数据失败，请检查网络稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Joins the codes in list order; for codes a, b and c the builder holds "a,b,c," and the
     * result is "a,b,c".
     */
    private String getSortTypeCode(){
        StringBuilder sortTypeCodeStrBuilder = new StringBuilder();
        for(PostTypeList.PostType postType: postTypeList){
            sortTypeCodeStrBuilder.append(postType.getPostTypeCode() + ",");
        }
        // Cuts off the single trailing comma added by the last loop pass; callers must make sure
        // the list is non-empty first.
        String sortTypeStr =sortTypeCodeStrBuilder.substring(0, sortTypeCodeStrBuilder.length() - 1);
        Log.e(TAG, "getSortTypeCode: sortTypeStr= " + sortTypeStr );
        return sortTypeStr;
    }
}
