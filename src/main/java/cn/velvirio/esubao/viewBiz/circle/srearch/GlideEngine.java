/*
 * Singleton Glide-backed image engine that PictureSelector calls to load grid thumbnails, folder
 * covers, GIFs and full-size previews. Simple loads go straight from the URL into the ImageView
 * through Glide. The preview path decodes the image to a Bitmap and reports loading start and end
 * to an optional callback. It then passes the bitmap to showPreview, which chooses between the
 * plain ImageView and the zoomable SubsamplingScaleImageView. The class keeps no mutable state, so
 * the one shared instance serves every caller.
 */
package cn.velvirio.esubao.viewBiz.circle.srearch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.ImageViewState;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * 图片选择器（PictureSelector）的Glide图片加载引擎，单例
 */
public class GlideEngine implements ImageEngine {

    /**
     * Created eagerly when the class loads. Together with the private constructor, this means
     * createGlideEngine always returns this same object.
     */
    private static final GlideEngine instance = new GlideEngine();

    private GlideEngine() {
    }

    public static GlideEngine createGlideEngine() {
        return instance;
    }

    /**
     * 加载图片
     */
    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        // No size, crop or placeholder is set, so Glide's defaults apply and the request follows
        // the lifecycle of the given context.
        Glide.with(context)
                .load(url)
                .into(imageView);
    }

    /**
     * 预览大图，长图交给SubsamplingScaleImageView，加载过程通知callback
     */
    @Override
    public void loadImage(Context context, String url, final ImageView imageView,
                          final SubsamplingScaleImageView longImageView, final OnImageCompleteCallback callback) {
        // asBitmap is needed because setResource and showPreview work on a decoded Bitmap, and its
        // width and height decide the long-image branch.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .into(new ImageViewTarget<Bitmap>(imageView) {
                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {
                        // Calling super keeps ImageViewTarget's placeholder handling. The
                        // callback, if present, is told to show its loading indicator before the
                        // bitmap arrives.
                        super.onLoadStarted(placeholder);
                        if (callback != null) {
                            callback.onShowLoading();
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // On failure the loading indicator is hidden but neither view is changed,
                        // so whatever the ImageView showed before stays.
                        super.onLoadFailed(errorDrawable);
                        if (callback != null) {
                            callback.onHideLoading();
                        }
                    }

                    @Override
                    protected void setResource(@Nullable Bitmap resource) {
                        // The loading indicator is hidden first, even for a null resource. A null
                        // resource then leaves both views untouched.
                        if (callback != null) {
                            callback.onHideLoading();
                        }
                        if (resource != null) {
                            // ImageViewTarget's own bitmap setting is replaced so the image can be
                            // routed to the long-image view instead.
                            showPreview(resource, imageView, longImageView);
                        }
                    }
                });
    }

    /**
     * 预览大图（外部预览），同上但不通知加载过程
     */
    @Override
    public void loadImage(Context context, String url, ImageView imageView, SubsamplingScaleImageView longImageView) {
        // Passing null as the callback works because every callback use in the five-argument
        // method is null-checked.
        loadImage(context, url, imageView, longImageView, null);
    }

    /**
     * 相册目录封面
     */
    @Override
    public void loadFolderImage(Context context, String url, ImageView imageView) {
        // Folder covers are requested at 180x180 and then scaled by sizeMultiplier 0.5, so the
        // bitmap is decoded at about 90x90 px before centerCrop fills the cell.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .override(180, 180)
                .centerCrop()
                .sizeMultiplier(0.5f)
                .placeholder(com.luck.picture.lib.R.drawable.picture_image_placeholder)
                .into(imageView);
    }

    /**
     * 加载gif
     */
    @Override
    public void loadAsGifImage(Context context, String url, ImageView imageView) {
        Glide.with(context)
                .asGif()
                .load(url)
                .into(imageView);
    }

    /**
     * 相册列表缩略图
     */
    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        // Grid cells are decoded at 200x200 with no multiplier, so they are sharper than folder
        // covers.
        Glide.with(context)
                .load(url)
                .override(200, 200)
                .centerCrop()
                .placeholder(com.luck.picture.lib.R.drawable.picture_image_placeholder)
                .into(imageView);
    }

    /**
     * 长图用可缩放的SubsamplingScaleImageView显示，普通图直接显示在imageView上
     */
    private static void showPreview(Bitmap resource, ImageView imageView, SubsamplingScaleImageView longImageView) {
        // isLongImage can only be true when longImageView is non-null, so the unguarded
        // longImageView calls in the long branch never see null.
        boolean isLongImage = longImageView != null
                && MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
        if (longImageView != null) {
            longImageView.setVisibility(isLongImage ? View.VISIBLE : View.GONE);
        }
        // Exactly one of the two views is left visible: a bitmap judged long hides the ImageView,
        // and any other bitmap hides the long view and is shown in the ImageView.
        imageView.setVisibility(isLongImage ? View.GONE : View.VISIBLE);
        if (isLongImage) {
            longImageView.setQuickScaleEnabled(true);
            longImageView.setZoomEnabled(true);
            longImageView.setDoubleTapZoomDuration(100);
            longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
            longImageView.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER);
            // ImageSource.cachedBitmap wraps the bitmap Glide already decoded, rather than a file
            // or URI. The state gives an initial scale of 0, centre (0,0) and orientation 0.
            longImageView.setImage(ImageSource.cachedBitmap(resource), new ImageViewState(0, new PointF(0, 0), 0));
        } else {
            imageView.setImageBitmap(resource);
        }
    }
}
