/*
 * Shows one chat image full screen with zoom from PhotoViewAttacher; a tap closes the activity.
 * The PicUrls argument decides the source. An existing local file is shown directly. Otherwise any
 * known path or URL is shown as a preview while ChatController downloads the full image, and the
 * downloaded file then replaces it. A static helper, getNativeImage, decodes a file downscaled to
 * about 540x960 and can rotate it by its EXIF orientation.
 */
package net.cynefen.ares.chat.ui.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.IOException;

import net.cynefen.ares.chat.callback.ProgressListener;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.model.ChatAttachmentMsg;
import net.cynefen.ares.framework.R;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.model.PicUrls;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageBrowseFragment extends BaseFragment {

    /**
     * The caller stores a Parcelable PicUrls under this key. initData reads mPicUrls without a
     * null check, so the argument is required.
     */
    public static final String BUNDLE_KEY_IMAGE_URL = "bundle_key_images_url";

    private PicUrls mPicUrls;
    private ImageView mImageView;
    private ProgressBar mProgressBar;
    private PhotoViewAttacher mAttacher;
    private ChatController mChatController;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_image_browse;
    }

    @Override
    public void decodeArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mPicUrls = bundle.getParcelable(BUNDLE_KEY_IMAGE_URL);
        }
    }

    @Override
    public void initView(View rootView) {
        mImageView = (ImageView) rootView.findViewById(R.id.img_big);
        // One attacher lives for the fragment's lifetime. Each time a bitmap is set, update() is
        // called so the zoom bounds match the new image size.
        mAttacher = new PhotoViewAttacher(mImageView);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
    }

    @Override
    public void initData() {
        mChatController = ChatController.getInstance(mActivity);
        String localImagesPath = mPicUrls.getLocalPath();
        if (localImagesPath == null) {
            downloadImage();
        } else {
            File file = null;
            // Only the text before the first underscore is used as the file path. For example,
            // "/x/p.jpg_s" checks "/x/p.jpg".
            if (localImagesPath != null && localImagesPath.contains("_")) {
                file = new File(mPicUrls.getLocalPath().split("_")[0]);
            } else {
                file = new File(mPicUrls.getLocalPath());
            }
            if (file.exists()) {
                displayImage(Uri.fromFile(file), mImageView, mProgressBar);
            } else {
                // When the file is missing, the full original string is shown as a preview and the
                // download starts in parallel.
                loadSmallImage(localImagesPath);
                downloadImage();
            }
        }
    }

    private void loadSmallImage(String localImages) {
        if (localImages != null) {
            Uri uri;
            // Strings starting with "http" are loaded as URLs; anything else is treated as a file
            // path.
            if (localImages.startsWith("http")) {
                uri = Uri.parse(localImages);
            } else {
                uri = Uri.fromFile(new File(localImages));
            }
            displayImage(uri, mImageView, mProgressBar);
        }
    }

    private void downloadImage() {
        mChatController.downloadImage(mPicUrls, new ProgressListener() {
            @Override
            public void onStart(String url) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable may run after the activity began closing, so the view
                        // change is skipped then.
                        if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            // Per-percent progress is ignored; the bar only appears on start and disappears on
            // finish, cancel or error.
            @Override
            public void onProgress(String url, int progress) {

            }

            @Override
            public void onFinished(String url, final ChatAttachmentMsg chatAttachment) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
                            mProgressBar.setVisibility(View.GONE);
                            final File file = new File(chatAttachment.getAttachmentLocalPath());
                            Glide.with(mActivity).load(Uri.fromFile(file))
                                    .asBitmap().thumbnail(0.4f)
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            mImageView.setImageBitmap(resource);
                                            mAttacher.update();
                                        }
                                    });
                        }
                    }
                });
            }

            @Override
            public void onCancle(String url) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cancel and error only hide the spinner, so any preview already shown
                        // stays on screen.
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onError(String url) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public void setListener() {
        mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                mActivity.finish();
            }
        });
    }

    /**
     * The parameters shadow the fields of the same name; the attacher is still the field.
     */
    private void displayImage(Uri uri, final ImageView mImageView, final ProgressBar mProgressBar) {
        Glide.with(mActivity).load(uri)
                .asBitmap().thumbnail(0.4f)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        mImageView.setImageBitmap(resource);
                        mProgressBar.setVisibility(View.GONE);
                        mAttacher.update();
                    }
                });
    }

    public ImageView getImageView() {
        return mImageView;
    }

    /**
     * Decodes in two passes: the first reads only the size, the second decodes with a sample
     * factor chosen from it. Returns null on OutOfMemoryError.
     */
    public static Bitmap getNativeImage(String filePath, boolean needRotate) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            opt.inSampleSize = 1;
            opt.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call fills outWidth and outHeight without
            // allocating pixels.
            bitmap = BitmapFactory.decodeFile(filePath, opt);

            int w = opt.outWidth;
            int h = opt.outHeight;
            int sampleFactor = 1;
            // Landscape images are scaled against a width of 540 and portrait images against a
            // height of 960. Square images keep a factor of 1. Examples: 2160x1080 gives 2160/540
            // = 4, 1080x1920 gives 1920/960 = 2, and 4000x3000 gives 7 after truncation.
            if (w > h && w > 540) {
                sampleFactor = (int) (w / (float) (540));
            } else if (w < h && h > 960) {
                sampleFactor = (int) (h / (float) (960));
            }
            sampleFactor = (sampleFactor > 0) ? sampleFactor : 1;

            opt.inSampleSize = sampleFactor;//设置为0表示不压缩
            opt.inJustDecodeBounds = false;
            // BitmapFactory applies inSampleSize as a power of two, so a factor of 7 decodes at
            // 1/4 size.
            bitmap = BitmapFactory.decodeFile(filePath, opt);
            if (needRotate) {
                ExifInterface exif = new ExifInterface(filePath);
                int diff = handleRotateImage(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED));
                // handleRotateImage returns -1 for normal or undefined orientation, so those
                // images are not rotated.
                if (diff > 0) {
                    Matrix m = new Matrix();
                    m.setRotate(diff);
                    // The source bitmap is recycled only after a rotated copy exists; otherwise
                    // the unrotated bitmap is returned.
                    Bitmap rotateBm = Bitmap.createBitmap(bitmap, 0, 0, opt.outWidth, opt.outHeight, m, true);
                    if (rotateBm != null) {
                        bitmap.recycle();
                        bitmap = rotateBm;
                    }
                }
            }
        } catch (IOException e) {
            // An EXIF read failure still returns the decoded, unrotated bitmap.
            e.printStackTrace();
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }

        return bitmap;
    }

    /**
     * Maps the three EXIF rotation tags to 90, 180 or 270 degrees; every other value, including
     * mirrored ones, gives -1.
     */
    static int handleRotateImage(int orientation) {
        int result = -1;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                result = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                result = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                result = 270;
                break;
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                result = -1;
                break;
        }
        return result;
    }
}
