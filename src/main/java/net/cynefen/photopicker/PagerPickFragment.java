/*
 * Shows a given list of photos full screen in a swipeable pager, starting at a chosen index, with
 * buttons to check the current photo, request its original size, and send. The photo list and
 * start index arrive as fragment arguments. The selection itself lives in the host
 * `PhotoPickActivity`. `updateView` re-reads that state after every page change and every
 * `notifySelectedPhotoChanged` call from the activity, and it tracks only `currentIndex`.
 */
package net.cynefen.photopicker;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.cynefen.photopicker.adapter.PhotoPagerAdapter;
import net.cynefen.photopicker.entity.Photo;

public class PagerPickFragment extends Fragment {
    public static final String BUNDLE_KEY_BEGININDEX = "BUNDLE_KEY_BEGININDEX";
    public static final String BUNDLE_KEY_PATHS = "BUNDLE_KEY_PATHS";
    public static final String BUNDLE_KEY_CURRENT_INDEX = "BUNDLE_KEY_CURRENT_INDEX";

    ViewPager photoViewPager;
    ImageView backButton;
    TextView topLeftHintTextView;
    TextView checkButton;
    TextView sendButton;
    TextView mChooseOriginalImg;
    private List<Photo> mPhotoList;

    PhotoPagerAdapter photoPagerAdapter;
    int beginIndex;
    int currentIndex;
    Toolbar toolbar;

    /**
     * The list and start index travel as arguments, so they survive recreation. The context
     * parameter is not read.
     */
    public static PagerPickFragment newInstance(Context context, ArrayList<Photo> photoPaths, int beginIndex) {
        PagerPickFragment mFragment = new PagerPickFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_PATHS, photoPaths);
        bundle.putInt(BUNDLE_KEY_BEGININDEX, beginIndex);
        mFragment.setArguments(bundle);

        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is always taken from the arguments. On recreation the start index is overridden
        // by the saved current page, so the user returns to the photo they were viewing.
        mPhotoList = (List<Photo>) getArguments().getSerializable(BUNDLE_KEY_PATHS);
        beginIndex = getArguments().getInt(BUNDLE_KEY_BEGININDEX);
        if (savedInstanceState != null) {
            beginIndex = savedInstanceState.getInt(BUNDLE_KEY_CURRENT_INDEX);
        }

        // `getContext()` here is the override below, so the adapter receives the host activity.
        photoPagerAdapter = new PhotoPagerAdapter(getContext(), mPhotoList, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_KEY_CURRENT_INDEX, currentIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photopick_pager_fragment, container, false);

        photoViewPager = (ViewPager) view.findViewById(R.id.vp_photos);
        photoViewPager.setAdapter(photoPagerAdapter);
        // `ViewPager` raises limits below 1 to 1, so one page on each side is still kept.
        photoViewPager.setOffscreenPageLimit(0);
        photoViewPager.setCurrentItem(beginIndex);
        // `currentIndex` is set by hand because `setCurrentItem` runs before the listener is
        // attached and is not reported to it.
        currentIndex = beginIndex;
        photoViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                updateView();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        topLeftHintTextView = (TextView) view.findViewById(R.id.title_tv);
        sendButton = (TextView) view.findViewById(R.id.send_tv);
        checkButton = (TextView) view.findViewById(R.id.check_btn);
        mChooseOriginalImg = (TextView) view.findViewById(R.id.tv_original_img);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().popBackStack();
            }
        });

        // With nothing selected, Send returns only the photo on screen; otherwise it returns the
        // whole selection.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext().selectedPhotoCount() == 0) {
                    getContext().justSendThisPhoto(currentViewPhoto());
                } else {
                    getContext().sendSelectedPhotos();
                }
            }
        });

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().toggleSelected(currentViewPhoto());
            }
        });

        mChooseOriginalImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getContext().fullImageSelected(currentViewPhoto());
            }
        });
        updateView();

        return view;
    }

    /**
     * Expects a non-empty list and `currentIndex` within it. `updateView` calls this on every
     * refresh.
     */
    public Photo currentViewPhoto() {
        return mPhotoList.get(currentIndex);
    }

    /**
     * The page hint is 1-based: `currentIndex` 0 in a list of 5 reads "1/5". The check and
     * original-size buttons reflect whether the photo on screen is in the activity's selection.
     */
    public void updateView() {
        if (PhotoPickActivity.mIsShowFullImageCheckbox) {
            mChooseOriginalImg.setVisibility(View.VISIBLE);
            // `File.length` gives 0 for a missing file, which the size formatter shows as "0".
            File f = new File(currentViewPhoto().getPath());
            mChooseOriginalImg.setText(getContext().getString(R.string.original_img, getReadableFileSize(f.length())));
        } else {
            mChooseOriginalImg.setVisibility(View.GONE);
        }
        int count = mPhotoList.size();
        int index = currentIndex + 1;
        String hint = index + "/" + count;
        topLeftHintTextView.setText(hint);

        int selectedCount = this.getContext().selectedPhotoCount();

        if (selectedCount == 0) {
            sendButton.setText(R.string.complete);
            sendButton.setEnabled(false);
        } else {
            // Same label scheme as the grid: 3 selected with a limit of 6 gives the complete text
            // plus "(3/6)".
            String text = this.getContext().getString(R.string.complete) + "(" + selectedCount + "/" + PhotoPickActivity.maxSelectedLimit + ")";
            sendButton.setText(text);
            sendButton.setEnabled(true);
        }

        if (getContext().isPhotoSelected(currentViewPhoto())) {
            checkButton.setSelected(true);
        } else {
            checkButton.setSelected(false);
        }

        if (getContext().isPhotoFullImageSelected(currentViewPhoto())) {
            mChooseOriginalImg.setSelected(true);
        } else {
            mChooseOriginalImg.setSelected(false);
        }

    }

    public void notifySelectedPhotoChanged() {
        updateView();
    }

    @Override
    public PhotoPickActivity getContext() {
        return (PhotoPickActivity) getActivity();
    }

    /**
     * Picks the unit from floor(log base 1024 of size). For example, 1536 gives 1.058, floored to
     * 1, so 1536/1024 = 1.5 formats as "1.5 KB". 500 gives 0 and formats as "500 B".
     */
    public String getReadableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
