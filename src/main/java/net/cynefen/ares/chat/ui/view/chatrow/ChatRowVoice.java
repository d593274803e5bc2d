/*
 * Shows a voice message as a bubble whose width grows with the clip's length, plus a seconds
 * label. For received clips it also shows an unread dot. Playback state lives in static fields of
 * ChatRowVoicePlayClickListener, so a row rebuilt while its clip is playing restarts the playing
 * animation. A tap plays or stops the clip through a new listener. A long press, or the row
 * leaving the window, stops whatever is playing.
 */
package net.cynefen.ares.chat.ui.view.chatrow;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.model.ChatAttachmentMsg;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.chatenum.ChatDirectEnum;
import net.cynefen.ares.chat.ui.adapter.ChattingViewAdapter;
import net.cynefen.ares.framework.util.DensityUtil;

public class ChatRowVoice extends ChatRowFile {
    /**
     * Bubble width bounds in dp; resetBubbleLayoutSize converts them to pixels.
     */
    private static final int DEFAULT_MIN_WIDTH = 60;
    private static final int MAX_WIDTH = 200;
    private ImageView voiceImagePlayView;
    private TextView voiceLengthView;

    private ImageView voiceReadStutausView;

    public ChatRowVoice(Context context, ChatAccount account, ChatMessage message, int position, ChattingViewAdapter adapter) {
        super(context, account, message, position, adapter);
    }

    @Override
    protected void onInflatView() {
        inflater.inflate(message.getDirect() == ChatDirectEnum.RECEIVE ? R.layout.item_chat_row_received_voice
                : R.layout.item_chat_row_sent_voice, this);
    }

    @Override
    protected void onFindViewById() {
        voiceImagePlayView = (ImageView) findViewById(R.id.imageView_chatting_voice_play);
        voiceLengthView = (TextView) findViewById(R.id.textView_chatting_voice_size);
        voiceReadStutausView = (ImageView) findViewById(R.id.imageview_voice_unread);
    }

    @Override
    protected void onBindView() {
        ChatAttachmentMsg voiceMsg = message.getAttachment();
        // With no attachment, the row keeps its layout defaults and nothing below runs.
        if (voiceMsg == null) {
            return;
        }

        int voiceTimeLength = voiceMsg.getMediaSecond();
        // Width is 5 dp per second plus 50 dp, clamped to the range 60–200. For example, 0 s gives
        // 50, which is raised to 60; 3 s gives 65; 30 s gives exactly 200; and 31 s gives 205,
        // which is cut to 200.
        float length = voiceTimeLength * 5 + 50;
        length = length <= DEFAULT_MIN_WIDTH ? DEFAULT_MIN_WIDTH : length;
        length = length > MAX_WIDTH ? MAX_WIDTH : length;
        resetBubbleLayoutSize(context, bubbleLayout, length);

        // INVISIBLE, rather than GONE, keeps the label's space when the length is zero or
        // negative.
        if (voiceTimeLength > 0) {
            voiceLengthView.setText(voiceTimeLength + "\"");
            voiceLengthView.setVisibility(View.VISIBLE);
        } else {
            voiceLengthView.setVisibility(View.INVISIBLE);
        }

        // Rows are rebuilt whenever the adapter is notified. This check finds the clip that is
        // currently playing, by message id, and restarts its animated icon. Every other row shows
        // the still icon.
        if (ChatRowVoicePlayClickListener.playMsgId != null &&
                ChatRowVoicePlayClickListener.playMsgId.equals(message.getMsgId()) &&
                ChatRowVoicePlayClickListener.isPlaying) {
            if (message.getDirect() == ChatDirectEnum.RECEIVE) {
                voiceImagePlayView.setImageResource(R.drawable.anim_voice_receive_playing);
            } else {
                voiceImagePlayView.setImageResource(R.drawable.anim_voice_send_playing);
            }
            AnimationDrawable voiceAnimation = (AnimationDrawable) voiceImagePlayView.getDrawable();
            voiceAnimation.start();
        } else {
            if (message.getDirect() == ChatDirectEnum.RECEIVE) {
                voiceImagePlayView.setImageResource(R.mipmap.icon_receive_voice_03);
            } else {
                voiceImagePlayView.setImageResource(R.mipmap.icon_send_voice_03);
            }
        }

        // The unread dot applies only to received clips. Sent clips go to the inherited
        // send-message handling instead.
        if (message.getDirect() == ChatDirectEnum.RECEIVE) {
            if (voiceMsg.getMediaReaded()) {
                voiceReadStutausView.setVisibility(View.INVISIBLE);
            } else {
                voiceReadStutausView.setVisibility(View.VISIBLE);
            }
            return;
        } else {
            handleSendMessage();
        }
    }

    private void resetBubbleLayoutSize(Context context, View bubbleLayout, float length) {
        // Changes only the width of the bubble's existing layout params and reapplies them.
        ViewGroup.LayoutParams lParams = bubbleLayout.getLayoutParams();
        lParams.width = DensityUtil.dip2px(context, length);
        bubbleLayout.setLayoutParams(lParams);
    }

    @Override
    protected void onUpdateView() {
        super.onUpdateView();
    }

    @Override
    protected void onBubbleLongClick() {
        stopPalyVoice();
    }

    @Override
    protected void onBubbleClick() {
        playVoice();
    }

    protected void playVoice() {
        // Builds a new listener per tap and calls onClick directly. The listener's static state
        // decides whether this tap starts the clip or stops it.
        new ChatRowVoicePlayClickListener(activity, mAccount, message, voiceImagePlayView, voiceReadStutausView, adapter, position).onClick(bubbleLayout);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops playback when the row leaves the window, so the sound and the static playing state
        // don't outlive the view.
        super.onDetachedFromWindow();
        stopPalyVoice();
    }

    private void stopPalyVoice() {
        // Stops only when a listener has been recorded and playback is marked active.
        if (ChatRowVoicePlayClickListener.currentPlayListener != null
                && ChatRowVoicePlayClickListener.isPlaying) {
            ChatRowVoicePlayClickListener.currentPlayListener.stopPlayVoice();
        }
    }
}
