/*
 * Reads a text file from the app's assets through MailChatApplication's AssetManager and turns it
 * into a Gson-mapped object or an org.json JSONObject. Read and parse errors in the JSONObject
 * paths are printed and yield null.
 */
package net.cynefen.ares.account;

import android.content.res.AssetManager;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.cynefen.ares.framework.MailChatApplication;

import org.json.JSONObject;

public class LocalJsonResolutionUtils {
    public static String getJson(String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = MailChatApplication.getInstance().getAssets();
        try {
            // A missing asset makes open throw an IOException, which is caught, so getJson returns
            // an empty string. Lines are joined without their line breaks.
            BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(fileName), "utf-8"));
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    //解析json数据转换成gson
    public static <T> T JsonToObject(String filename, Class<T> cls) {
        Gson gson = new Gson();
        String JsonData = getJson(filename);
        // Malformed JSON makes Gson throw here, and the exception is not caught.
        T bean = gson.fromJson(JsonData, cls);
        return bean;
    }

    //解析json数据为JSONObject
    public static JSONObject JsonObject(String filename) {
        try {
            Gson gson = new Gson();
            String JsonData = getJson(filename);
            // Empty or invalid text makes the JSONObject constructor throw; the exception is
            // caught below, and the method returns null.
            return new JSONObject(JsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //取出json数据中指定键的JSONObject
    public static JSONObject JsonObject(String filename, String key) {
        JSONObject jsonObject = JsonObject(filename);
        if (jsonObject != null) {
            // Returns null if the file could not be parsed, if the key is absent, or if its value
            // is not an object.
            return jsonObject.optJSONObject(key);
        }
        return null;
    }

}
