/*
 * Ties the emoji list read from an asset to chat text. The list is loaded once into the EmojiParse
 * singleton and searched by name. emoticonFilter puts a picture span over each known bracketed
 * name, delClick deletes such a name as one unit, and getCommonAdapter shows the list as a panel
 * whose last cell is the delete key. All methods are static and share only that list.
 */
package net.cynefen.chat.keyboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cynefen.ares.chat.R;
import net.cynefen.chat.keyboard.constant.KeyboardContants;
import net.cynefen.chat.keyboard.interfaces.EmoticonClickListener;
import net.cynefen.chat.keyboard.model.EmojiBean;
import net.cynefen.chat.keyboard.util.EmojiParse;
import net.cynefen.chat.keyboard.view.EmoticonsEditText;

/**
 * The emoji of the chat: the panel's adapter, the emoji pictures in a text (each "[name]" of the
 * asset list shows as its picture) and deleting an emoji as one character.
 */
public class ChatKeyboardManager {

    /** The asset listing the emoji, one "[name]:picture.png" a line. */
    public static final String EMOJI_FILE = "emoji.txt";

    /**
     * A '[', then one or more characters that are not brackets, then ']': "a[smile]b" matches
     * "[smile]", and in "[[x]" only "[x]" matches.
     */
    private static final Pattern EMOJI_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");

    /**
     * Reads the asset, with the application context, only while the shared list is empty.
     */
    private static List<EmojiBean> emojis(Context context) {
        EmojiParse parse = EmojiParse.getInstance();
        if (parse.getEmojiBeanList().isEmpty()) {
            parse.getTxtFileFromAssets(context.getApplicationContext(), EMOJI_FILE);
        }
        return parse.getEmojiBeanList();
    }

    /**
     * Linear search by exact name; 0 means no such emoji, since no Android resource id is 0.
     */
    private static int emojiIcon(Context context, String name) {
        for (EmojiBean bean : emojis(context)) {
            if (bean.getEmojiName().equals(name)) {
                return bean.getIcon();
            }
        }
        return 0;
    }

    /**
     * Shows the pictures of the emoji in the text, at the text's size.
     */
    private static void emoticonFilter(TextView textView, Spannable text) {
        int size = Math.round(textView.getTextSize());
        // Every ImageSpan is removed first and the whole text is scanned again, so an edit that
        // breaks a name also drops its picture.
        for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
            text.removeSpan(span);
        }
        Matcher matcher = EMOJI_PATTERN.matcher(text);
        while (matcher.find()) {
            int icon = emojiIcon(textView.getContext(), matcher.group());
            if (icon != 0) {
                Drawable drawable = ContextCompat.getDrawable(textView.getContext(), icon);
                // Each picture is drawn as a square with the text size as its side, so it sits in
                // the line like a letter.
                drawable.setBounds(0, 0, size, size);
                text.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    public static void initEmoticonsEditText(final EmoticonsEditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Redraws the pictures after every edit; only spans change, never the text.
                emoticonFilter(editText, s);
            }
        });
    }

    public static void spannableEmoticonFilter(TextView textView, String content) {
        SpannableString text = new SpannableString(content == null ? "" : content);
        emoticonFilter(textView, text);
        textView.setText(text);
    }

    /**
     * Deletes what stands before the cursor: a whole emoji name, or one character.
     */
    public static void delClick(EditText editText) {
        // With a selection, only the character or name before its start is deleted; the selected
        // text stays.
        int end = editText.getSelectionStart();
        if (end <= 0) {
            return;
        }
        Editable text = editText.getText();
        int start = end - 1;
        // In "hi[smile]" with the cursor at 9, the nearest '[' is at 2 and "[smile]" is a listed
        // name, so 2 to 9 is deleted; for a name that is not in the list only the ']' goes.
        if (text.charAt(start) == ']') {
            int open = text.toString().lastIndexOf('[', start);
            if (open >= 0 && emojiIcon(editText.getContext(), text.subSequence(open, end).toString()) != 0) {
                start = open;
            }
        }
        text.delete(start, end);
    }

    /**
     * The emoticon panel: the emoji of the asset list, then the delete key.
     */
    public static BaseAdapter getCommonAdapter(final Context context, final EmoticonClickListener listener) {
        final List<EmojiBean> emojis = emojis(context);
        return new BaseAdapter() {
            @Override
            public int getCount() {
                // One cell more than there are emoji: the last position is the delete key, for
                // which getItem gives null.
                return emojis.size() + 1;
            }

            @Override
            public Object getItem(int position) {
                return position < emojis.size() ? emojis.get(position) : null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A recycled view is always an ImageView made here, so the cast holds and its size
                // is set only once.
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(context);
                    int size = context.getResources().getDimensionPixelSize(R.dimen.chat_emoji_size);
                    view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
                    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                final boolean isDelBtn = position == emojis.size();
                view.setImageResource(isDelBtn ? R.drawable.chat_emoji_delete : emojis.get(position).getIcon());
                // Set again on every bind so that it reports this position. The delete key also
                // comes as EMOTICON_CLICK_TEXT and is told apart by isDelBtn.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onEmoticonClick(getItem(position), KeyboardContants.EMOTICON_CLICK_TEXT, isDelBtn);
                    }
                });
                return view;
            }
        };
    }
}
