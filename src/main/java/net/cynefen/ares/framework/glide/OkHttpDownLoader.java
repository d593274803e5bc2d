/*
 * Downloads a URL to a file with an asynchronous OkHttp call. The method returns at once, and the
 * callback writes the body on OkHttp's worker thread. On a network failure, an error status or a
 * write error, any file at the path is deleted. No result is reported back to the caller.
 */
package net.cynefen.ares.framework.glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDownLoader {

	/**
	 * 下载文件
	 * @param url
	 * @param fileDir
	 * @param filename
     */
	public static void downAsynFile(String url, String fileDir, String filename) {
		// fileDir and filename are joined as plain strings, so fileDir must end with a separator.
		final File file = new File(fileDir + filename);
		Request request = new Request.Builder()
				.url(url)
				.build();
		OkHttpClient okHttpClient = new OkHttpClient();
		Call call = okHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				if(file.exists())
					file.delete();
			}

			@Override
			public void onResponse(Call call, Response response) {
				// An error status is treated as a failure, so no error page body is saved as the file.
				if (!response.isSuccessful()) {
					// The body is closed even though it is not read, which releases the
					// connection.
					response.body().close();
					if(file.exists())
						file.delete();
					return;
				}
				InputStream inputStream = response.body().byteStream();
				int index; //读取返回index下标
				FileOutputStream fileOutputStream = null;

				try {
					// The file is opened, and truncated, only after a success status. The loop
					// copies in 2048-byte chunks until read returns -1.
					fileOutputStream = new FileOutputStream(file);
					//每次下载的缓存
					byte[] bytes = new byte[2048];
					//读取数据的缓冲区
					while ((index = inputStream.read(bytes)) != -1) {
						//写数据到文件里
						fileOutputStream.write(bytes, 0, index);
					}
					//写入数据
					fileOutputStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
					// A write error leaves a partial file, so it is removed.
					if(file.exists())
						file.delete();
				} finally {
					//关闭流
					try {
						// Closed in finally so both streams are released on success and on error;
						// close failures are ignored.
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException ignored) {
					}
				}

			}
		});
	}
}
