/*
 * Records microphone audio to an AMR-NB file under the default chat account's voice directory and
 * reports loudness while recording. startRecording releases any earlier MediaRecorder, then
 * configures and starts a new one. It also launches a thread that, every 100 ms, maps the
 * recorder's peak amplitude to a level from 0 to 11 and posts it as Message.what to the handler
 * given at construction. The isRecording flag, shared with that thread, keeps the loop alive.
 * stopRecoding clears it, releases the recorder and returns elapsed seconds; discardRecording
 * clears it and deletes the file. A listener is told when the maximum duration is reached.
 */
package net.cynefen.ares.chat.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatAccountManager;
import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.framework.util.FileUtil;
import net.cynefen.ares.framework.util.PathUtil;

/**
 * 语音记录器
 */

public class ChatVoiceRecorderHelper {

    /**
     * Receives onVoiceRecorderInfo when the recorder reports that the maximum duration was
     * reached.
     */
    private VoiceRecorderListener mVoiceRecorderListener;
    /**
     * Set just before the recorder starts and read as the loop condition of the amplitude thread;
     * clearing it ends that loop within about 100 ms.
     */
    private boolean isRecording = false;
    private String voiceFilePath = null;
    private String voiceFileName = null;
    private File file;
    private MediaRecorder recorder;
    private Handler handler;
    /**
     * Wall-clock milliseconds taken after the recorder and polling thread have started; both the
     * max-duration check and stopRecoding measure elapsed time from it.
     */
    private long startTime;

    public ChatVoiceRecorderHelper(Handler handler) {
        this.handler = handler;
    }

    /**
     * start recording to the file
     */
    public String startRecording(Context context, String fileKey, int maxDuration) {
        file = null;
        try {
            // Releasing a recorder left by an earlier call keeps a second start from holding two
            // recorders at once.
            if (recorder!=null){
                recorder.release();
                recorder=null;
            }
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(8000);
            recorder.setAudioEncodingBitRate(64);
            // MediaRecorder takes this limit in milliseconds; when it is hit, the recorder stops
            // and the info listener below fires.
            recorder.setMaxDuration(maxDuration);
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        long endTime = new Date().getTime();
                        // The difference is cast to int before dividing, so 60500 ms elapsed gives
                        // 60 and isLong is true, while 59999 ms gives 59 and false.
                        long durationNum = (int)(endTime - startTime) / 1000;
                        boolean isLong = (durationNum>=60)?true:false;
                        getVoiceRecorderListener().onVoiceRecorderInfo(isLong);
                    }
                }
            });

            // prepare() must be called after setting output format and encoding
            // encoder
            voiceFileName = FileUtil.getVoiceFileName(fileKey);
            ChatAccount account = ChatAccountManager.getInstance(context).getDefaultAccount();
            // Without a default account, the method returns null before any output file is set or
            // the recorder is started.
            if (account == null) {
                return null;
            }
            // The path is the account's chat voice directory, a slash, and the name FileUtil
            // derives from fileKey; it stays readable through getVoiceFilePath after the call.
            voiceFilePath = PathUtil.getInstance().getChatVoiceDir(context, account.getUuid()) + "/" + voiceFileName;
            file = new File(voiceFilePath);
            recorder.setOutputFile(file.getAbsolutePath());
            // prepare() has to follow setOutputFile, and isRecording is set before start() so the
            // polling loop below sees true on its first check.
            recorder.prepare();
            isRecording = true;
            recorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            MLog.e("voice", "prepare() failed");
            // On a failed prepare the recorder is released and null is returned, so no polling
            // thread is launched.
            recorder.release();
            recorder = null;
            file = null;
            return null;
        }


        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isRecording) {
                        Message msg = new Message();
                        // get the amplitude for voice calls(即：录音振幅)
                        int db = recorder.getMaxAmplitude();
                        // A zero reading leaves msg.what at the new Message default of 0, the same
                        // level as quiet input.
                        if (db != 0) {

                            // Levels rise through fixed bands, for example 5000 falls in the third
                            // band and gives 2, and any value of 31000 or more gives 11.
                            if (db <= 2000) {
                                msg.what = 0;
                            } else if (db < 4000) {
                                msg.what = 1;
                            } else if (db < 6000) {
                                msg.what = 2;
                            } else if (db < 8000) {
                                msg.what = 3;
                            } else if (db < 10000) {
                                msg.what = 4;
                            } else if (db < 12000) {
                                msg.what = 5;
                            } else if (db < 15000) {
                                msg.what = 6;
                            } else if (db < 17000) {
                                msg.what = 7;
                            } else if (db < 19000) {
                                msg.what = 8;
                            } else if (db < 26000) {
                                msg.what = 9;
                            } else if (db < 31000) {
                                msg.what = 10;
                            } else {
                                msg.what = 11;
                            }
                        }
                        handler.sendMessage(msg);
                        SystemClock.sleep(100);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    MLog.e("voice",e.toString());
                }
            }
        }).start();

        startTime = new Date().getTime();
        // A missing account or a failed prepare returns early above, so file is set when this
        // line runs.
        MLog.d("voice", "voice recording startTime:" + startTime + "  start voice recording to file:" + file.getAbsolutePath());
        return file != null ? file.getAbsolutePath() : null;
    }

    /**
     * stop the recoding
     */
    public int stopRecoding() {
        if (recorder != null) {
            // The flag is cleared before stop() so the polling thread stops reading the recorder.
            isRecording = false;
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                MLog.e("voice", "stop() failed");
                recorder.release();
                recorder = null;
                if (file != null && file.exists() && !file.isDirectory()) {
                    file.delete();
                }
                return 0;
            }
            recorder.release();
            recorder = null;

            if (file == null || !file.exists() || !file.isFile()) {
                MLog.d("voice", "voice recording failed");
                return 0;
            }
            // A zero-length output is deleted and reported as 0 seconds.
            if (file.length() == 0) {
                file.delete();
                MLog.d("voice", "voice length = 0");
                return 0;
            }
            // Elapsed time is truncated to whole seconds, so 2900 ms since startTime returns 2.
            int seconds = (int) (new Date().getTime() - startTime) / 1000;
            MLog.d("voice", "voice recording finished. seconds:" + seconds + " file length:" + file.length());
            return seconds;
        }
        return 0;
    }

    /**
     * Stops, releases and deletes the output file; an exception from stop() is swallowed, and the
     * release and delete after it in the try are skipped.
     */
    public void discardRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
                if (file != null && file.exists() && !file.isDirectory()) {
                    file.delete();
                }
            } catch (RuntimeException e) {
                //stop时发生错误
            }
            isRecording = false;
        }
    }

    /**
     * Releases a recorder still held when the helper is garbage-collected.
     */
    protected void finalize() throws java.lang.Throwable {
        super.finalize();
        if (recorder != null) recorder.release();//解除MediaRecord对象录音占用
    }

    public boolean isRecording() {
        return isRecording;
    }

    public String getVoiceFilePath() {
        return voiceFilePath;
    }

    public String getVoiceFileName() {
        return voiceFileName;
    }


    public VoiceRecorderListener getVoiceRecorderListener() {
        return mVoiceRecorderListener;
    }

    public void setVoiceRecorderListener(VoiceRecorderListener mVoiceRecorderListener) {
        this.mVoiceRecorderListener = mVoiceRecorderListener;
    }

    public interface VoiceRecorderListener {
        void onVoiceRecorderInfo(boolean isLong);
    }
}
