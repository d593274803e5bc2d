/*
 * Shows the recording overlay of a chat voice button and drives a recorder helper from the
 * button's touch events. Each MotionEvent is passed to onVoiceRecord: a press starts recording, a
 * move switches between the mic panel and the release-to-cancel panel, a release stops and
 * delivers or discards the clip, and a cancel discards it. Visibility changes for the mic and
 * too-short panels go through ComposeHandler messages. The same handler is given to the helper,
 * and its other message values select a level frame. When the helper reports an end by itself, the
 * listener stops and delivers the clip, and isAmr60s then makes the following release return
 * early.
 */
package net.cynefen.ares.chat.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.lang.ref.WeakReference;

import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.constant.ChatConstant;
import net.cynefen.ares.chat.ui.view.chatrow.ChatRowVoicePlayClickListener;
import net.cynefen.ares.chat.util.ChatVoiceRecorderHelper;
import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.framework.util.CommonUtil;
import net.cynefen.ares.framework.util.FileUtil;
import net.cynefen.uitools.ToastUtil;

/**
 * 语音录音按钮
 *
 */
public class ChatVoiceRecorderView extends RelativeLayout {

    /**
     * The Context the view is running in, through which it can access the current theme, resources,
     * etc.
     */
    protected Context context;

    protected LayoutInflater inflater;

    /**
     * Created in initView around mHandler; it does the actual recording and holds the current file
     * path and name.
     */
    protected ChatVoiceRecorderHelper voiceRecorder;

    /**
     * Screen-dim lock taken in startRecording and released by stopRecoding, by discardRecording,
     * or when a start fails.
     */
    protected PowerManager.WakeLock wakeLock;

    /**
     * Replaced on every onVoiceRecord call, so the helper listener reports to the caller of the
     * latest touch event.
     */
    private ChatVoiceRecorderCallback recorderCallback;

    /**
     * Twelve level frames, indexed directly by handler message values that match none of the named
     * constants.
     */
    protected Drawable[] micImages;

    private ComposeHandler mHandler;

    private LinearLayout layoutReleaseToCancel, layoutTooshort;
    private RelativeLayout layoutMic;
    protected ImageView micImage;

    /**
     * Holds the isEnd value of the helper's latest report; while true, ACTION_UP returns false
     * without stopping or sending again.
     */
    private boolean isAmr60s = false;

    /**
     * When isEnd is true, the view finishes the clip itself in this order: stop and get the
     * length, hide the mic, report onActionUp, deliver path and length, then discardRecording.
     */
    private ChatVoiceRecorderHelper.VoiceRecorderListener mVoiceRecorderListener = new ChatVoiceRecorderHelper.VoiceRecorderListener() {
        @Override
        public void onVoiceRecorderInfo(boolean isEnd) {
            isAmr60s = isEnd;
            if (isEnd) {
                int currentVATime = stopRecoding();
                // CLOSE_MIC hides the mic layout. The same code is used after every stop or
                // failure.
                ChatVoiceRecorderView.this.mHandler.sendEmptyMessage(ChatConstant.CLOSE_MIC);

                if (recorderCallback != null) {
                    recorderCallback.onActionUp();
                }

                    if (recorderCallback != null) {
                        //发送语音状态
                        recorderCallback.onVoiceRecordComplete(getVoiceFilePath(), currentVATime);
                    }

                discardRecording();
            }
        }
    };

    /**
     * Returns true for handled press, move, release and cancel events, and false when the
     * permission check fails, for any other action, or on a release after the helper has ended the
     * recording.
     */
    public boolean onVoiceRecord(View v, String comVA, MotionEvent event, ChatVoiceRecorderCallback callback) {
        this.recorderCallback = callback;
        // Runs on every event, not only on the press; with a null callback the check is skipped.
        if (recorderCallback != null && !recorderCallback.checkVoicePermissions()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                if (recorderCallback != null) {
                    recorderCallback.onActionDown();
                }
                try {
                    if (ChatRowVoicePlayClickListener.isPlaying) {
                        ChatRowVoicePlayClickListener.currentPlayListener.stopPlayVoice();
                    }

                    // startRecording handles its own failures and returns normally, so SHOW_MIC is
                    // still sent after such a failure; the catch covers exceptions thrown while
                    // stopping playback or sending the message.
                    startRecording(comVA);
                    mHandler.sendEmptyMessage(ChatConstant.SHOW_MIC);
                } catch (Exception e) {
                    v.setPressed(false);
                    mHandler.sendEmptyMessage(ChatConstant.CLOSE_MIC);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // getY is relative to v, so a negative value means the finger is above the
                // button's top edge; for example y = -20 shows the release-to-cancel panel and y =
                // 15 the mic panel.
                if (event.getY() < 0) {
                    showReleaseToCancelHint(callback);
                } else {
                    showMoveUpToCancelHint(callback);
                }
                return true;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                mHandler.sendEmptyMessage(ChatConstant.CLOSE_MIC);

                if (recorderCallback != null) {
                    recorderCallback.onActionUp();
                }

                // The listener has already stopped and delivered this clip, so going on would stop
                // the recorder a second time.
                if (isAmr60s) {
                    return false;
                }

                if (event.getY() < 0) {
                    // discard the recorded audio.
                    discardRecording();
                } else {
                    // stop recording and send voice file
                    try {
                        int length = stopRecoding();
                        // A length of zero or less is treated as too short. The "too short" panel
                        // is shown, it is hidden again after 800 ms, and the leftover
                        // file is deleted.
                        if (length > 0) {
                            if (recorderCallback != null) {
                                recorderCallback.onVoiceRecordComplete(getVoiceFilePath(), length);
                            }
                        } else {
                            MLog.d("voice", "voice recording finished. seconds:" + length + " file path:" + getVoiceFilePath());
                            mHandler.sendEmptyMessage(ChatConstant.SHOW_LAYOUT_VIEW_TOOSHORT);
                            // The too-short panel and the whole view are hidden again by the
                            // delayed message.
                            mHandler.sendEmptyMessageDelayed(ChatConstant.CLOSE_LAYOUT_VIEW_TOOSHORT, 800);

                            // The helper may give no path, so deletion happens only when one is
                            // returned.
                            String path = getVoiceFilePath();
                            if (path != null) {
                                FileUtil.deleteFile(new File(path));
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while stopping only toasts and hides the mic; no completion
                        // is reported.
                        e.printStackTrace();
                        ToastUtil.showToast(context, context.getString(R.string.send_failure_please));
                        mHandler.sendEmptyMessage(ChatConstant.CLOSE_MIC);
                    }
                }
                return true;
            // A cancelled gesture is handled like a release above the button: nothing is sent.
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                mHandler.sendEmptyMessage(ChatConstant.CLOSE_MIC);
                if (recorderCallback != null) {
                    recorderCallback.onActionUp();
                }
                discardRecording();
                return true;
            default:
                return false;
        }

    }

    public ChatVoiceRecorderView(Context context) {
        super(context);
        initView(context);
    }

    public ChatVoiceRecorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public ChatVoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Every constructor calls this; the handler must exist before the helper, which takes it, and
     * the listener is set right after.
     */
    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.include_record_voice_state, this);
        micImage = (ImageView) findViewById(R.id.mic_image);
        layoutMic = (RelativeLayout) findViewById(R.id.layout_view_mic);
        layoutReleaseToCancel = (LinearLayout) findViewById(R.id.layout_view_cancle_mic);
        layoutTooshort = (LinearLayout) findViewById(R.id.layout_view_tooshort);

        mHandler = new ComposeHandler(this);
        voiceRecorder = new ChatVoiceRecorderHelper(mHandler);
        voiceRecorder.setVoiceRecorderListener(mVoiceRecorderListener);

        // Frame order matters: message value 0 shows voice1 and value 11 shows voice12.
        micImages = new Drawable[]{
                ContextCompat.getDrawable(context, R.mipmap.voice1),
                ContextCompat.getDrawable(context, R.mipmap.voice2),
                ContextCompat.getDrawable(context, R.mipmap.voice3),
                ContextCompat.getDrawable(context, R.mipmap.voice4),
                ContextCompat.getDrawable(context, R.mipmap.voice5),
                ContextCompat.getDrawable(context, R.mipmap.voice6),
                ContextCompat.getDrawable(context, R.mipmap.voice7),
                ContextCompat.getDrawable(context, R.mipmap.voice8),
                ContextCompat.getDrawable(context, R.mipmap.voice9),
                ContextCompat.getDrawable(context, R.mipmap.voice10),
                ContextCompat.getDrawable(context, R.mipmap.voice11),
                ContextCompat.getDrawable(context, R.mipmap.voice12)};

        // Get the WakeLock.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Acquired without a timeout, so every stop, discard and failed start path releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "chatRecord");
    }

    /**
     * Without an SD card it toasts and returns before taking the lock or showing the view; any
     * exception from the helper is caught, the lock is released, the clip is discarded, the view
     * is hidden and a toast is shown, so nothing propagates.
     */
    public void startRecording(String comVA) {
        if (!CommonUtil.isExitsSdcard()) {
            ToastUtil.showToast(context, context.getString(R.string.send_voice_need_sdcard_support));
            return;
        }
        try {
            wakeLock.acquire();

            this.setVisibility(View.VISIBLE);
            voiceRecorder.startRecording(context, comVA, ChatConstant.MAX_CHAT_VOICE_LENGTH);
        } catch (Exception e) {
            e.printStackTrace();
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (voiceRecorder != null) {
                voiceRecorder.discardRecording();
            }
            this.setVisibility(View.INVISIBLE);
            ToastUtil.showToast(context, context.getString(R.string.recoding_fail));
            return;
        }
    }

    /**
     * Called on every move event above the button, so the callback fires repeatedly while the
     * finger stays there.
     */
    public void showReleaseToCancelHint(ChatVoiceRecorderCallback callback) {
        if (callback != null) {
            callback.onActionReleaseToCancel();
        }
        layoutReleaseToCancel.setVisibility(View.VISIBLE);
        layoutMic.setVisibility(View.GONE);
        layoutTooshort.setVisibility(View.GONE);
    }

    /**
     * Called on every move event inside or below the button; it also restores the mic panel after
     * a return from the cancel area.
     */
    public void showMoveUpToCancelHint(ChatVoiceRecorderCallback callback) {
        if (callback != null) {
            callback.onActionMoveUpToCancel();
        }
        layoutMic.setVisibility(View.VISIBLE);
        layoutReleaseToCancel.setVisibility(View.GONE);
        layoutTooshort.setVisibility(View.GONE);
    }

    /**
     * Releases the lock unconditionally, but discards and hides only while the helper reports
     * recording; exceptions are printed and swallowed.
     */
    public void discardRecording() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        try {
            // stop recording
            if (voiceRecorder.isRecording()) {
                voiceRecorder.discardRecording();
                this.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides the view and releases the lock before stopping, and returns the helper's length, which
     * ACTION_UP treats as too short when zero or less; unlike discardRecording, exceptions from
     * the helper reach the caller.
     */
    public int stopRecoding() {
        this.setVisibility(View.INVISIBLE);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        return voiceRecorder.stopRecoding();

    }

    public String getVoiceFilePath() {
        return voiceRecorder.getVoiceFilePath();
    }

    public String getVoiceFileName() {
        return voiceRecorder.getVoiceFileName();
    }

    public boolean isRecording() {
        return voiceRecorder.isRecording();
    }


    /**
     * Call order seen from onVoiceRecord: checkVoicePermissions on each event, onActionDown on a
     * press, one of the two cancel hints on each move, onActionUp on release, cancel or helper
     * end, and onVoiceRecordComplete with the file path and length when a clip is kept.
     */
    public interface ChatVoiceRecorderCallback {

        public boolean checkVoicePermissions();

        public void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength);

        public void onActionDown();

        public void onActionMoveUpToCancel();

        public void onActionReleaseToCancel();

        public void onActionUp();
    }

    /**
     * Runs on the Looper of the thread that built the view and holds the view through a weak
     * reference.
     */
    class ComposeHandler extends Handler {

        WeakReference<ChatVoiceRecorderView> mReference;

        public ComposeHandler(ChatVoiceRecorderView broadcastReceiver) {
            mReference = new WeakReference<>(broadcastReceiver);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the referenced view has been collected, every message is ignored.
            if (mReference.get() != null) {
                // CLOSE_LAYOUT_VIEW_TOOSHORT hides the too-short panel and the view, SHOW_LAYOUT_VIEW_TOOSHORT
                // shows them, and SHOW_MIC/CLOSE_MIC show or hide the mic layout. Any other value is treated
                // as a mic level frame index.
                switch (msg.what) {
                    case ChatConstant.CLOSE_LAYOUT_VIEW_TOOSHORT:
                        mReference.get().layoutTooshort.setVisibility(View.GONE);
                        ChatVoiceRecorderView.this.setVisibility(View.GONE);
                        break;
                    case ChatConstant.SHOW_LAYOUT_VIEW_TOOSHORT:
                        ChatVoiceRecorderView.this.setVisibility(View.VISIBLE);
                        mReference.get().layoutTooshort.setVisibility(View.VISIBLE);
                        break;
                    case ChatConstant.SHOW_MIC:
                        mReference.get().layoutMic.setVisibility(View.VISIBLE);
                        break;
                    case ChatConstant.CLOSE_MIC:
                        mReference.get().layoutMic.setVisibility(View.GONE);
                        break;
                    default:
                        // Only values 0 to 11 map to a frame; any larger or negative value throws
                        // an index exception.
                        ChatVoiceRecorderView.this.micImage.setImageDrawable(micImages[msg.what]);
                }
            }
        }

    }
}
