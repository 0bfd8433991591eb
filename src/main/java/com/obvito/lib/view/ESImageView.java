/*
 * Loads images into a Fresco drawee view from remote URLs, files, assets and resources, with a
 * placeholder, a failure image and circle or rounded corners. Each load event is forwarded to
 * overridable hooks and an optional finished listener. Shape, corner, placeholder and failure
 * settings are kept in fields and applied to the hierarchy only when loadImage() builds the next
 * controller. Static helpers prefetch a URL into the disk cache and look up the cached file. For
 * animated images, onDraw paints over the corners in a set color.
 */
package com.obvito.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvito.lib.appbase.R;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ESImageView extends SimpleDraweeView {

    /**
     * Source-only constants for setShapeType(); any value other than CIRCLE is treated as a
     * rectangle.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ShapeType {
        int RECTANGLE = 0;
        int CIRCLE = 1;
    }

    public interface DownloadListener {
        void onFinished(File file);
    }

    public interface ProgressListener {
        void onProgressChanged(float progress);
    }

    /**
     * Receives null when the final image is set and the failure's throwable when the load fails.
     */
    public interface FinishedListener {
        void onFinished(Throwable error);
    }

    private int shapeType = ShapeType.RECTANGLE;
    protected int cornerRadius = 0; // 圆角半径
    /**
     * Fill color for the corner masks in onDraw; init replaces it with the attribute or a default
     * color resource.
     */
    private int cornerColor = -1;

    private FinishedListener finishedListener;
    /**
     * Set by the final-image callback and non-null only for animated images; cleared at the start
     * of each load.
     */
    private Animatable animatable;

    /**
     * -1 means unset; loadImage applies only ids greater than 0.
     */
    private int placeholderResId = -1;
    private int failureResId = -1;

    public ESImageView(Context context) {
        super(context);
        init(context, null);
    }

    public ESImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ESImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public ESImageView(Context context, AttributeSet attrs, int defStyle, int defaultStyle) {
        super(context, attrs, defStyle, defaultStyle);
        init(context, attrs);
    }

    /**
     * Handler() throws on a thread without a looper; the null returned then makes notifyFinished
     * call the listener directly on the current thread.
     */
    private static Handler createHandler() {
        Handler handler = null;
        try {
            handler = new Handler();
        } catch (Exception ignore) {
        }
        return handler;
    }

    public static void download(Context context, String imageUrl) {
        download(context, imageUrl, null);
    }

    /**
     * Prefetches the URL into the disk cache without decoding it; the listener gets the cached
     * file, or null on failure or when no file is found. Callbacks run through
     * CallerThreadExecutor on whichever thread delivers the result and are then posted to the
     * thread that called download() when that thread has a looper.
     */
    public static void download(Context context, final String imageUrl, final DownloadListener listener) {
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                .setAutoRotateEnabled(true)
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .setProgressiveRenderingEnabled(false)
                .build();
        DataSource<Void> dataSource = Fresco.getImagePipeline().prefetchToDiskCache(imageRequest, context);
        if (listener != null) {
            final Handler handler = createHandler();
            dataSource.subscribe(new BaseDataSubscriber<Void>() {
                                     @Override
                                     protected void onNewResultImpl(DataSource<Void> dataSource) {
                                         File file = null;
                                         if (dataSource.isFinished()) {
                                             file = getCachePath(imageUrl);
                                             // The fetched bytes may still be staged while the disk write runs in the
                                             // background, so wait for the file to land.
                                             for (int i = 0; i < 250 && file == null && Fresco.getImagePipelineFactory().getMainBufferedDiskCache().containsSync(new SimpleCacheKey(imageUrl)); i++) {
                                                 SystemClock.sleep(20);
                                                 file = getCachePath(imageUrl);
                                             }
                                             // A lookup can return a path that no longer exists on
                                             // disk, which is treated as not cached.
                                             if (file != null && !file.exists()) {
                                                 file = null;
                                             }
                                         }
                                         notifyFinished(handler, listener, file);
                                     }

                                     @Override
                                     protected void onFailureImpl(DataSource<Void> dataSource) {
                                         notifyFinished(handler, listener, null);
                                     }
                                 }
                    , CallerThreadExecutor.getInstance());
        }
    }

    private static void notifyFinished(Handler handler, final DownloadListener listener, final File file) {
        if (listener == null) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                listener.onFinished(file);
            }
        };

        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * 获取本地缓存的绝对路径
     *
     * @param url
     * @return 如果无法获取，返回null
     */
    public static File getCachePath(String url) {
        ImagePipelineFactory factory = Fresco.getImagePipelineFactory();
        SimpleCacheKey cacheKey = new SimpleCacheKey(url);
        // Keys the lookup by the raw URL string and returns null when the main disk cache has no
        // entry for it.
        FileBinaryResource resource = (FileBinaryResource) factory.getMainFileCache().getResource(cacheKey);
        if (resource == null) {
            return null;
        }
        return resource.getFile();
    }


    /**
     * Creates and installs a default hierarchy when the view has none, so callers can always set
     * images and rounding on it.
     */
    private GenericDraweeHierarchy getGenericDraweeHierarchy() {
        GenericDraweeHierarchy genericDraweeHierarchy = getHierarchy();
        if (genericDraweeHierarchy == null) {
            genericDraweeHierarchy = new GenericDraweeHierarchyBuilder(getResources()).build();
            setHierarchy(genericDraweeHierarchy);
        }
        return genericDraweeHierarchy;

    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        // With null attrs every read falls back to its default value.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageViewStyle);
        shapeType = a.getInteger(R.styleable.ImageViewStyle_shape_type, shapeType);
        cornerRadius = a.getDimensionPixelOffset(R.styleable.ImageViewStyle_corner_radius, 0);
        cornerColor = a.getColor(R.styleable.ImageViewStyle_corner_color, context.getResources().getColor(R.color.design_white_bg));
        placeholderResId = a.getResourceId(R.styleable.ImageViewStyle_placeholderImage, placeholderResId);
        failureResId = a.getResourceId(R.styleable.ImageViewStyle_failureImage, failureResId);
        a.recycle();
    }

    public boolean isAnimation() {
        return animatable != null;
    }

    /**
     * Clears animatable so isAnimation() and onDraw report false until a new final image arrives.
     * Settings are applied only here, so setters must run before a setImage call to affect that
     * load.
     */
    protected void loadImage(Uri uri, Uri lowResUri) {
        animatable = null;

        if (placeholderResId > 0) {
            getGenericDraweeHierarchy().setPlaceholderImage(placeholderResId);
        }
        if (failureResId > 0) {
            getGenericDraweeHierarchy().setFailureImage(failureResId);
        }

        final PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                .setUri(uri);

        if (lowResUri != null) {
            builder.setLowResImageRequest(ImageRequest.fromUri(lowResUri));
        }

        // Passing the old controller lets it be reused; the listener forwards every event to the
        // hooks below and reports only final success or failure to finishedListener.
        builder.setAutoPlayAnimations(true)
                .setOldController(getController())
                .setControllerListener(new ControllerListener<ImageInfo>() {

                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        ESImageView.this.animatable = animatable;

                        ESImageView.this.onImageSet(id, imageInfo, animatable);
                        if (finishedListener != null) {
                            finishedListener.onFinished(null);
                        }
                    }

                    @Override
                    public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                        ESImageView.this.onIntermediateImageSet(id, imageInfo);
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        ESImageView.this.onImageFailed(id, throwable);
                        if (finishedListener != null) {
                            finishedListener.onFinished(throwable);
                        }

                    }

                    @Override
                    public void onIntermediateImageFailed(String id, Throwable throwable) {
                        ESImageView.this.onIntermediateImageFailed(id, throwable);
                    }

                    @Override
                    public void onRelease(String id) {
                        ESImageView.this.onImageReleased(id);
                    }

                    @Override
                    public void onSubmit(String id, Object callerContext) {
                        ESImageView.this.onImageSubmitted(id, callerContext);
                    }
                });

        // With neither circle nor a positive radius, the hierarchy's rounding is left as it is.
        if (shapeType == ShapeType.CIRCLE || cornerRadius > 0) {
            RoundingParams roundingParams;
            if (shapeType == ShapeType.CIRCLE) {
                roundingParams = RoundingParams.asCircle();
            } else {
                roundingParams = RoundingParams.fromCornersRadius(cornerRadius);
            }
            getGenericDraweeHierarchy().setRoundingParams(roundingParams);
        }
        final DraweeController controller = builder.build();
        setController(controller);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Masks are drawn only for animated images with a positive radius; static images use the
        // rounding set on the hierarchy in loadImage.
        if (!isAnimation() || cornerRadius <= 0) {
            return;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(cornerColor);

        int width = getWidth();
        int height = getHeight();

        // 四个圆角
        Path path = new Path();
        // Each subpath encloses the area between a view corner and a quarter circle: with radius
        // 10, the top-left one runs from (0,0) to (0,10), along the arc in the 20 by 20 box from
        // 180° to 270° ending at (10,0), then back to (0,0).
        path.moveTo(0, 0);
        path.lineTo(0, cornerRadius);
        path.arcTo(new RectF(0, 0, cornerRadius * 2, cornerRadius * 2), 180, 90);
        path.lineTo(0, 0);

        // The other three corners repeat this with the arc box moved to each corner and start
        // angles 90, 0 and 270.
        path.moveTo(0, height);
        path.lineTo(cornerRadius, height);
        path.arcTo(new RectF(0, height - cornerRadius * 2, cornerRadius * 2, height), 90, 90);
        path.lineTo(0, height);

        path.moveTo(width, height);
        path.lineTo(width, height - cornerRadius);
        path.arcTo(new RectF(width - cornerRadius * 2, height - cornerRadius * 2, width, height), 0, 90);
        path.lineTo(width, height);

        path.moveTo(width, 0);
        path.lineTo(width - cornerRadius, 0);
        path.arcTo(new RectF(width - cornerRadius * 2, 0, width, cornerRadius * 2), 270, 90);
        path.lineTo(width, 0);
        // Clips to the corner areas and fills them with cornerColor, covering the image's corners.
        canvas.clipPath(path);
        canvas.drawPath(path, paint);
    }

    public void setCornerColor(int cornerColor) {
        this.cornerColor = cornerColor;
    }

    /**
     * onDraw reads this on every draw, but the hierarchy's rounding picks it up only on the next
     * load.
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setFailureImage(int failureResId) {
        this.failureResId = failureResId;
    }

    public void setFinishedListener(FinishedListener finishedListener) {
        this.finishedListener = finishedListener;
    }

    /**
     * Uses Fresco's asset scheme, with the path relative to the assets folder.
     */
    public void setImageAsset(String assetUrl) {
        setImageUri(Uri.parse("asset:///" + assetUrl));
    }

    public void setImageLocal(String filePath) {
        setImageUri(Uri.fromFile(new File(filePath)));
    }

    public void setImageRemote(String imageUrl) {
        // A null or empty URL gives a null URI, which loads no image.
        setImageUri(TextUtils.isEmpty(imageUrl) ? null : Uri.parse(imageUrl));
    }

    @Override
    public void setImageResource(int resId) {
        // Sends resources through Fresco's res scheme, package name plus numeric id, so they get
        // the same placeholder, rounding and listeners.
        setImageUri(Uri.parse("res://" + getContext().getPackageName() + "/" + resId));
    }

    protected void setImageUri(Uri uri) {
        loadImage(uri, null);
    }

    public void setPlaceholderImage(int placeholderImage) {
        placeholderResId = placeholderImage;
    }

    public void setProgressListener(final ProgressListener listener) {
        // This drawable never draws; Fresco sets its level from 0 to 10000 as progress, and
        // onLevelChange converts it, so level 2500 reports 0.25. Level 0 and levels of 9900 and
        // above are not reported.
        Drawable progressBarImage = new Drawable() {
            @Override
            protected boolean onLevelChange(int level) {
                if (listener != null && level > 0 && level < 9900) {
                    listener.onProgressChanged(level / 10000F);
                }
                return true;
            }

            @Override
            public void draw(@NonNull Canvas canvas) {

            }

            @Override
            public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
            }

            @Override
            public void setColorFilter(@Nullable ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSPARENT;
            }
        };
        // Set on the hierarchy directly, so unlike the shape and image settings it applies at
        // once.
        getGenericDraweeHierarchy().setProgressBarImage(progressBarImage);
    }

    /**
     * 设置图片类型
     *
     * @param shapeType
     */
    public void setShapeType(@ShapeType int shapeType) {
        this.shapeType = shapeType;
    }
    public void setImageRemote(String imageUrl, String imageUrlLimited) {
        // The first URI is the full image and the second is loaded as the low-resolution image
        // shown until the full one arrives.
        loadImage(Uri.parse(imageUrl), Uri.parse(imageUrlLimited));
    }

    /**
     * Overridable hooks called from the controller listener; they do nothing here.
     */
    protected void onImageFailed(String id, Throwable throwable) {
    }

    protected void onImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
    }

    protected void onIntermediateImageFailed(String id, Throwable throwable) {
    }

    protected void onIntermediateImageSet(String id, ImageInfo imageInfo) {
    }

    protected void onImageReleased(String id) {
    }

    protected void onImageSubmitted(String id, Object callerContext) {
    }
}
