/*
 * Builds and creates folders under the MAILCHAT_DIRECTORY root, which sits on mounted external
 * storage or, when storage isn't mounted, in the app's internal files directory. Each public
 * getter passes its subfolder constants to one of three getOtherDir overloads. That overload joins
 * them onto getHomeDir, creates any missing folders with mkdirs and returns the absolute path.
 * Getters that take a dir argument put it as a per-caller folder between the root and the chat
 * subfolders. getImageContentUri maps an image file to a MediaStore content URI, inserting a row
 * when none matches.
 */
package net.cynefen.ares.framework.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class PathUtil {

	public static final String DB_DIRECTORY = "db/";

	public static final String LOG_DIRECTORY = "log/";

	public static final String XLOG_DIRECTORY = "xlog/";    //日志文件夹
	public static final String CRASH_DIRECTORY = "crash/";
	public static final String USER_DIRECTORY = "user/";
	public static final String AVATAR_DIRECTORY = "avatar/";

	public static final String MAILCHAT_DIRECTORY = "eyou/";
	public static final String MAIL_DIRECTORY = "mail/";
	public static final String CHAT_DIRECTORY = "chat/";

	public static final String FILE_DIRECTORY = "att/";
	public static final String VOICE_DIRECTORY = "voice/";
	public static final String IMAGE_DIRECTORY = "image/";
	public static final String IMAGETEMP_DIRECTORY = "imageTemp/";

	public static final String VIEWTEMP_DIRECTORY = "viewTemp/";



	// 上传oss后，保存本地
	public static final String OSS_ATT_UPLOAD_DIRECTORY = "ossAttUploadTemp/";


	public static final String WELCOME_DIRECTORY = "wlcfile/";

	private static PathUtil instance;

	/**
	 * Creates the shared instance lazily on first use, with no lock; the class keeps no
	 * per-instance fields, so any instance yields the same paths.
	 */
	public static PathUtil getInstance() {
		if (instance == null) {
			instance = new PathUtil();
		}
		return instance;
	}

	public String getLogDir(Context ct) {
		return getOtherDir(ct, LOG_DIRECTORY);
	}

	public String getXlogDir(Context ct) {
		return getOtherDir(ct, XLOG_DIRECTORY);
	}

	public String getCrashDir(Context ct) {
		return getOtherDir(ct, CRASH_DIRECTORY);
	}


	public String getDbDir(Context ct) {
		return getOtherDir(ct, DB_DIRECTORY);
	}


	public String getEmlDir(final Context ct) {
		return getOtherDir(ct, "eml/");
	}

	public String getEmojiDir(Context ct) {
		return getOtherDir(ct, "EmojiIcon/");
	}

	public String getUserAvatarFileDir(Context ct) {
		return getOtherDir(ct, USER_DIRECTORY,AVATAR_DIRECTORY);
	}

	public String getMailPhotoDir(Context ct) {
		return getOtherDir(ct, MAIL_DIRECTORY, "img/");
	}

	public String getAccountAvatarPhotoDir(Context ct) {
		return getOtherDir(ct, "account/", "img/");
	}

	public String getAccountAvatarFileDir(Context ct, String dir) {
		return getOtherDir(ct, dir, USER_DIRECTORY, "head_crop/");
	}

	public String getChatFileDir(Context ct, String dir) {
		return getOtherDir(ct, dir, CHAT_DIRECTORY, FILE_DIRECTORY);
	}

	public String getChatVoiceDir(Context ct, String dir) {
		return getOtherDir(ct, dir, CHAT_DIRECTORY, VOICE_DIRECTORY);
	}

	public String getChatImageDir(Context ct, String dir) {
		return getOtherDir(ct, dir, CHAT_DIRECTORY, IMAGE_DIRECTORY);
	}

	public String getImageCacheTempDir(Context ct, String dir) {
		return getOtherDir(ct, dir, CHAT_DIRECTORY, IMAGETEMP_DIRECTORY);
	}

	public String getOSSUploadTempDir(Context ct, String dir) {
		return getOtherDir(ct, dir, CHAT_DIRECTORY, OSS_ATT_UPLOAD_DIRECTORY);
	}

	/**
	 * Only the exact MEDIA_MOUNTED state counts, so read-only or removed storage sends every path
	 * to internal storage.
	 */
	private boolean isExternalStorageExist() {
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	private String getExternStorage() {
		String dir = "";
		if (isExternalStorageExist()) {
			dir = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return dir;
	}

	private String getHomeDir(Context ct) {
		String dir = "";
		if (isExternalStorageExist()) {
			// The external root gets a trailing separator and the internal one doesn't; each
			// caller appends another separator anyway, and java.io.File collapses the doubled
			// slash.
			dir = getExternStorage() + File.separator;
		} else {
			dir = ct.getFilesDir().getAbsolutePath();
		}
		return dir;
	}

	private String getOtherDir(Context ct, String childdir) {
		// Example: with external root /storage/emulated/0 and LOG_DIRECTORY the string is
		// /storage/emulated/0//eyou//log/, which File normalizes, so getAbsolutePath returns
		// /storage/emulated/0/eyou/log with no trailing slash.
		String dir = MAILCHAT_DIRECTORY + File.separator + childdir;
		File file = new File(getHomeDir(ct) + File.separator + dir);
		// Folders are created on the first request for a path, and the path is returned whatever
		// mkdirs reports.
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	private String getOtherDir(Context ct, String childDir, String photoDir) {
		// No separator is added between the parts, so both arguments must end in a slash, as the
		// constants do: MAIL_DIRECTORY with img/ gives eyou/mail/img/.
		String dir = MAILCHAT_DIRECTORY + childDir + photoDir;
		File file = new File(getHomeDir(ct) + File.separator + dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	private String getOtherDir(Context ct, String childDir, String photoDir, String fileDir) {
		// A separator follows the caller's dir, so dir may leave off its trailing slash: abc with
		// CHAT_DIRECTORY and IMAGE_DIRECTORY gives eyou/abc/chat/image/.
		String dir = MAILCHAT_DIRECTORY + childDir + File.separator + photoDir + fileDir;
		File file = new File(getHomeDir(ct) + File.separator + dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	// Returns a path under the app cache directory. Prefers the external cache dir,
	// falls back on the internal cache dir if it exists.
	private String getDiskCacheDir(Context context, String uniqueName) {
		File externalCacheDir;
		String cachePath = null;
		// The assignment inside the condition reads the external cache only when storage is
		// mounted; a null result leaves cachePath null, so the internal cache is tried next.
		if (isExternalStorageExist() && (externalCacheDir = context.getExternalCacheDir()) != null) {
			cachePath = externalCacheDir.getPath();
		}
		if (cachePath == null) {
			File cacheDir = context.getCacheDir();
			if (cacheDir != null && cacheDir.exists()) {
				cachePath = cacheDir.getPath();
			}
		}
		return cachePath + File.separator + uniqueName;
	}

	/*
 	*获取主目录
 	*/
	public String getMailChatRootDir(Context ct) {
		// Unlike getOtherDir results, this path ends with a separator, so a file name can be
		// appended directly.
		File file = new File(getHomeDir(ct) + File.separator  + MAILCHAT_DIRECTORY);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath() + File.separator;
	}

	public String getWelComeDir(Context ct) {
		String dir = getOtherDir(ct, WELCOME_DIRECTORY);
		// getOtherDir's absolute path has no trailing slash, so one is added back for callers that
		// append file names.
		return dir + File.separator;
	}


	public static Uri getImageContentUri(Context context, File file) {
		String filePath = file.getAbsolutePath();
		// Looks for MediaStore image rows whose DATA column equals the absolute path and fetches
		// only the _ID column.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID},
				MediaStore.Images.Media.DATA + "=? ",
				new String[]{filePath}, null);

		// The cursor is closed on every path.
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();

			return Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), id + "");

		} else if (file.exists()) {
			if (cursor != null) {
				cursor.close();
			}

			// No row matched but the file exists, so a new row keyed by its path is inserted and
			// the resolver's returned URI is passed back.
			ContentValues values = new ContentValues();

			values.put(MediaStore.Images.Media.DATA, filePath);

			return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} else {
			if (cursor != null) {
				cursor.close();
			}

			return null;
		}
	}
}
