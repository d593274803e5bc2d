/*
 * Builds the emoji lookup data from a text asset: FileUtils supplies the asset's lines, parseData
 * splits each line into a bracketed key and a file name without its extension, fills the
 * key-to-name map, and adds an EmojiBean for each name that resolves to a mipmap or drawable
 * resource. One shared instance is handed out lazily, and repeated loads append to the same map
 * and list.
 */
package net.cynefen.chat.keyboard.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.cynefen.chat.keyboard.model.EmojiBean;

public class EmojiParse {
    private static EmojiParse instance;
    private HashMap<String, String> emojiMap;
    private ArrayList<EmojiBean> mEmojiBeanList;

    public EmojiParse(){
        emojiMap = new HashMap<>();
        mEmojiBeanList = new ArrayList<>();
    }

    public static EmojiParse getInstance(){
        if(instance == null)
            instance = new EmojiParse();
        return instance;
    }


    /**
     * Loading the same file twice adds each resolved bean to the list again, while the map just
     * overwrites equal keys.
     */
    public void getTxtFileFromAssets(Context context, String fileName){
        List<String> parserFile = FileUtils.loadAssetsTextEmojiFile(context,fileName);
        parseData(parserFile, context);
    }

    /**
     * For the line "a[smile]:smile_1.png" the key is "[smile]" and the value "smile_1". One try
     * wraps the whole loop, so a line with no ":" or "[" stops parsing of every later line.
     */
    private void parseData(List<String> parserFile, Context context) {
        if(parserFile == null){
            return;
        }

        try{
            for(String line:parserFile){
                String[] data = line.split(":");
                String key = data[0].substring(data[0].indexOf("["));
                String value = data[1].substring(0,data[1].lastIndexOf("."));
                emojiMap.put(key, value);

                int resources = context.getResources().getIdentifier(value, "mipmap", context.getPackageName());
                // Mipmap is looked up first; drawable is the fallback, and an id of 0 means
                // neither exists, so no bean is added.
                if(resources<=0){
                    resources = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
                }
                if(resources!=0){
                    mEmojiBeanList.add(new EmojiBean(resources, key, value));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public ArrayList<EmojiBean> getEmojiBeanList() {
        return mEmojiBeanList;
    }

    public HashMap<String, String> getEmojiMap() {
        return emojiMap;
    }
}
