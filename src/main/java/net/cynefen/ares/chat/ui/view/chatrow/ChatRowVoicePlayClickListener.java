/*
 * Plays one voice message at a time and keeps its row's icon animation and unread dot in step.
 * Static fields hold the playing message id, the active listener and a playing flag, shared by all
 * instances and by ChatRowVoice. onClick stops any clip already playing; if the tap was on that
 * same clip it returns, and otherwise it moves on to play this one. playVoice routes audio to the
 * speaker or the earpiece and starts the animation. For received clips it also marks the clip
 * read. When a clip finishes, stopPlayVoice resets the state and the next unread received voice
 * message after this row is played.
 */
package net.cynefen.ares.chat.ui.view.chatrow;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.model.ChatAttachmentMsg;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.chatenum.ChatDirectEnum;
import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatSendStatusEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.ui.adapter.ChattingViewAdapter;
import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.uitools.ToastUtil;

public class ChatRowVoicePlayClickListener implements View.OnClickListener {
    private final static String TAG = "VoicePlayClickListener";
    /**
     * Shared by every instance; it is set true only in playVoice and false only in stopPlayVoice.
     */
    public static boolean isPlaying = false;
    public static ChatRowVoicePlayClickListener currentPlayListener = null;
    public static String playMsgId;
    private ChatMessage message;
    private ChatTypeEnum chatType;
    private ImageView voiceIconView;

    private AnimationDrawable voiceAnimation = null;
    private MediaPlayer mediaPlayer = null;
    private ImageView imageViewReadStatus;

    private ChattingViewAdapter adapter;
    private Activity activity;
    private ChatAccount account;
    private int position;

    public ChatRowVoicePlayClickListener(Activity activity, ChatAccount account, ChatMessage message,
                                         ImageView v, ImageView iv_read_status, BaseAdapter adapter, int position) {
        this.activity = activity;
        this.account = account;
        this.message = message;
        this.imageViewReadStatus = iv_read_status;
        this.adapter = (ChattingViewAdapter) adapter;
        this.voiceIconView = v;
        this.chatType = message.getChatType();
        this.position = position;
    }

    /**
     * Undoes what playVoice set up. It stops the animation, restores the still icon, releases the
     * player, puts the audio mode back to normal and clears the static playing state.
     */
    public void stopPlayVoice() {
        voiceAnimation.stop();
        if (message.getDirect() == ChatDirectEnum.RECEIVE) {
            voiceIconView.setImageResource(R.mipmap.icon_receive_voice_03);
        } else {
            voiceIconView.setImageResource(R.mipmap.icon_send_voice_03);
        }
        // Rebuilds the list so rows that rely on the static state lose their playing animation.
        adapter.notifyDataSetChanged();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        ((AudioManager) activity.getSystemService(activity.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        isPlaying = false;
        playMsgId = null;
    }

    public void playVoice(String filePath) {
        //check if local voice file exists
        File file = new File(filePath);
        // A missing file returns before any static state or audio setting changes.
        if (!file.exists()) {
            return;
        }
        playMsgId = message.getMsgId();
        AudioManager audioManager = (AudioManager) activity.getSystemService(activity.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();
        // With speakerphone on, audio plays on the ring stream in normal mode. Otherwise it plays
        // through the earpiece on the voice call stream in in-call mode.
        if (account.isSoundPlayWithSpeakerphoneOn()) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        } else {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        }
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            // On completion the state is reset first, so the next clip starts with isPlaying false
            // and no stale listener.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override

                public void onCompletion(MediaPlayer mp) {
                    stopPlayVoice();
                    playNextVoice();
                }
            });
            // The static state is set before start so rows rebuilt afterwards can see which clip
            // is playing.
            isPlaying = true;
            currentPlayListener = this;
            mediaPlayer.start();
            showAnimation();

            if (message.getDirect() == ChatDirectEnum.RECEIVE) {
                if (!message.isAcked()) {
                    if (chatType == ChatTypeEnum.CHAT_SINGLE) {
                    }
                }
                // mark as read
                ChatAttachmentMsg attachMsg = message.getAttachment();
                // The read flag changes only when the unread dot is visible. The flag is then
                // saved through ChatController by attachment id, and the list is refreshed.
                if (!attachMsg.getMediaReaded()) {
                    if (imageViewReadStatus != null && imageViewReadStatus.getVisibility() == View.VISIBLE) {
                        imageViewReadStatus.setVisibility(View.INVISIBLE);
                        attachMsg.setMediaReaded(true);
                        ChatController.getInstance(activity)
                                .markVoiceMessagesAsReadById(account, attachMsg.getAttachmentId());
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans forward from the row after this one and stops at the first received voice message,
     * whether it is read or not. That message plays only if it is unread. For example, from
     * position 4, a text message at 5 is skipped, and a read received voice message at 6 ends the
     * scan with nothing played.
     */
    private void playNextVoice() {
        adapter.getLastMessage();
        List<ChatMessage> messageList = adapter.getChatMessagesList();

        if (messageList.size() > 0) {
            for (int i = position + 1; i < messageList.size(); i++) {
                ChatMessage message = messageList.get(i);
                if (message != null && message.getMessageType() == ChatMessageTypeEnum.SOUND &&
                        message.getDirect() == ChatDirectEnum.RECEIVE) {
                    ChatAttachmentMsg msg = message.getAttachment();
                    if (msg != null && !msg.getMediaReaded()) {
                        // A throwaway row is built just to reuse its playVoice path. That path
                        // creates a new listener, which becomes the current one.
                        ChatRowVoice chatRowVoice = new ChatRowVoice(activity, account,
                                message, i, adapter);
                        chatRowVoice.playVoice();
                    }
                    break;
                }
            }
        }
    }

    private void showAnimation() {
        if (message.getDirect() == ChatDirectEnum.RECEIVE) {
            voiceIconView.setImageResource(R.drawable.anim_voice_receive_playing);
        } else {
            voiceIconView.setImageResource(R.drawable.anim_voice_send_playing);
        }
        // The drawable is kept so stopPlayVoice can stop this same animation later.
        voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
        voiceAnimation.start();
    }

    @Override
    public void onClick(View v) {

        String downloadTip = activity.getResources().getString(R.string.is_download_voice_click_later);
        // stop playing prior voice
        if (isPlaying) {
            // Tapping the clip that is already playing acts as a stop toggle and returns.
            if (playMsgId != null && playMsgId.equals(message.getMsgId())) {
                currentPlayListener.stopPlayVoice();
                return;
            }
            currentPlayListener.stopPlayVoice();
        }
        // A sent clip plays from its local path whenever one is set. A received clip plays only in
        // the SUCCESS state and only if its file exists. INPROGRESS and FAIL show a download tip,
        // and other states do nothing.
        if (message.getDirect() == ChatDirectEnum.SEND) {
            // for sent msg, read the local file directly
            ChatAttachmentMsg attachMsg = message.getAttachment();
            if (attachMsg != null && !StringUtils.isEmpty(attachMsg.getAttachmentLocalPath())) {
                playVoice(attachMsg.getAttachmentLocalPath());
            }
        } else {
            if (message.getMessageState() == ChatSendStatusEnum.SUCCESS) {
                ChatAttachmentMsg attachMsg = message.getAttachment();
                if (attachMsg != null && !StringUtils.isEmpty(attachMsg.getAttachmentLocalPath())) {
                    File voiceFile = new File(attachMsg.getAttachmentLocalPath());
                    if (voiceFile.exists() && voiceFile.isFile()) {
                        playVoice(attachMsg.getAttachmentLocalPath());
                    } else {
                        MLog.e(TAG, "file not exist");
                    }
                }
            } else if (message.getMessageState() == ChatSendStatusEnum.INPROGRESS) {
                ToastUtil.showToast(activity, downloadTip);
            } else if (message.getMessageState() == ChatSendStatusEnum.FAIL) {
                ToastUtil.showToast(activity, downloadTip);
            }
        }
    }
}
