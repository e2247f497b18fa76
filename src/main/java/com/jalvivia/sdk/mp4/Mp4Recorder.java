/*
 * Records a session's raw H.264 and AAC streams into two scratch files, then packages them into an
 * MP4 with mp4parser. startRecording names the scratch files after a millisecond session id, and
 * writeVideo and writeAudio append and flush bytes. stopRecording closes the files and hands the
 * path, session id, rotation and frame rate to a PackageTask or StopTask on TaskRunner. The task
 * calls packageToMp4 off the recorder lock; it builds the tracks, applies rotation through
 * remuxToMp4 and reports an MP4Info to the listeners. The single instance comes from
 * RecorderHolder, and setContext must be called before recording so scratch paths resolve.
 */
package com.jalvivia.sdk.mp4;

import android.content.Context;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;
import com.googlecode.mp4parser.util.Matrix;
import com.jalvivia.sdk.CacheFiles;
import com.jalvivia.sdk.MP4Info;
import com.jalvivia.sdk.interfaces.AVFilterListener;
import com.jalvivia.sdk.interfaces.VideoPackagedListener;
import com.jalvivia.sdk.utlis.TaskRunner;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

public final class Mp4Recorder {

    private String outputPath;
    /**
     * Package-private so PackageTask and StopTask read them when they finish; a listener changed
     * after stopRecording still receives that session's result.
     */
    VideoPackagedListener packagedListener;
    AVFilterListener filterListener;

    private FileOutputStream videoStream;
    private FileOutputStream audioStream;

    private int frameRate;

    private int rotation;

    /**
     * Current session id, the start time in milliseconds as a string. It prefixes the scratch
     * names, e.g. "1234cache.xmv", and packageToMp4 compares it to decide on cleanup.
     */
    private String sessionId = null;

    public final void setPackagedListener(VideoPackagedListener packagedListener) {
        this.packagedListener = packagedListener;
    }

    public final void setFilterListener(AVFilterListener filterListener) {
        this.filterListener = filterListener;
    }

    public static Mp4Recorder getInstance() {
        return RecorderHolder.instance;
    }

    Mp4Recorder() {
    }

    public final synchronized void startRecording(String outputPath, int frameRate, int rotation) {
        this.frameRate = frameRate;
        this.rotation = rotation;
        sessionId = System.currentTimeMillis() + "";
        try {
            String audioPath = getCachePath(sessionId + "cache.xma");
            // Closing any open stream first lets a start without a stop reopen cleanly; new
            // FileOutputStream truncates a file of the same name.
            closeStream(audioStream);
            audioStream = new FileOutputStream(audioPath);
            String videoPath = getCachePath(sessionId + "cache.xmv");
            closeStream(videoStream);
            videoStream = new FileOutputStream(videoPath);
            // outputPath is updated only after both files open; if either open throws, the
            // exception is dropped and onStartedPackaged is not called.
            this.outputPath = outputPath;
            if (packagedListener != null) {
                packagedListener.onStartedPackaged();
            }
        } catch (Exception e) {

        }
    }

    public final synchronized void writeVideo(byte[] data) {
        // Writes outside a session are dropped, because stop sets the stream to null. Each write
        // is flushed, so the file holds everything written so far.
        if (videoStream != null) {
            try {
                videoStream.write(data);
                videoStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public final synchronized void writeAudio(byte[] data) {
        if (audioStream != null) {
            try {
                audioStream.write(data);
                audioStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final synchronized void stopRecording() {

        closeStream(videoStream);
        videoStream = null;
        closeStream(audioStream);
        audioStream = null;
        MP4Info info = new MP4Info();
        // No output path means nothing is pending, e.g. after a second stop or a failed first
        // start, so the listener gets an empty MP4Info at once on this thread.
        if (outputPath == null) {
            if (packagedListener != null) {
                packagedListener.onStopPackaged(info);
            }
        } else {
            String path = outputPath;
            String sid = sessionId;
            // Cleared under the lock so a repeated stop does not package the session twice, and so
            // packageToMp4's cleanup check sees no session recording.
            outputPath = null;

            // The path, session and current rotation and frame rate are copied into the task,
            // which runs without holding this lock.
            TaskRunner.execute(new PackageTask(this, path, sid, rotation, frameRate));
        }
    }

    /**
     * Same stop sequence, but with isMp4 false StopTask reports the empty MP4Info without
     * packaging.
     */
    public final synchronized void stopRecording(boolean isMp4) {
        closeStream(videoStream);
        videoStream = null;
        closeStream(audioStream);
        audioStream = null;
        final MP4Info info = new MP4Info();
        if (outputPath == null) {
            if (packagedListener != null) {
                packagedListener.onStopPackaged(info);
            }
        } else {
            String path = outputPath;
            String sid = sessionId;
            outputPath = null;

            TaskRunner.execute(new StopTask(this, isMp4, info, path, sid, rotation, frameRate));
        }
    }

    public final void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    private static Context appContext;

    private static String getCachePath(String filename) {
    	return CacheFiles.getCacheDir(appContext) + "/" + filename;
    }
    
    public static void setContext(Context context) {
        appContext = context;
    }

    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the task thread without the recorder lock. rotation and frameRate are the session's,
     * taken when it stopped, so a new startRecording in between does not change them.
     */
    public final MP4Info packageToMp4(String path, String sessionId, int rotation, int frameRate) {

        MP4Info info = new MP4Info();
        info.setFilePath(path);

        File mp4file = new File(path);

        File avcfile = new File(getCachePath(sessionId + "cache.xmv"));
        File aacfile = new File(getCachePath(sessionId + "cache.xma"));
        File tempMp4File = null;
        FileDataSourceImpl videoFile = null, audioFile = null;
        FileOutputStream fos = null;
        // Only these three angles go through a temporary file and a remux; any other value, 0
        // included, writes the MP4 directly without a rotation matrix.
        if (rotation == 90 || rotation == 180 || rotation == 270) {
            tempMp4File = new File(getCachePath(sessionId + "cache.mp4"));
        }

        try {
            // An existing but empty video file fails the session outright. A missing video file
            // instead falls through, and audio alone is packaged if present.
            if (avcfile.exists() && avcfile.isFile() && avcfile.length() <= 0) {
                info.setResult(false);
            } else {
                H264TrackImpl h264Track = null;
                Movie m = new Movie();
                if (avcfile.exists() && avcfile.isFile() && avcfile.length() > 0) {
                    videoFile = new FileDataSourceImpl(avcfile);
                    File avcfile2 = new File(getCachePath(sessionId + "cache.xmv"));
                    if (avcfile2.exists() && avcfile2.isFile()) {
                        // The timescale is frameRate with one tick per frame, so each frame lasts
                        // 1/frameRate s; for example, 25 gives 40 ms.
                        h264Track = new H264TrackImpl(videoFile, "eng", frameRate, 1);
                        m.addTrack(h264Track);
                    }
                }
                if (aacfile.exists() && aacfile.isFile() && aacfile.length() > 0) {
                    audioFile = new FileDataSourceImpl(aacfile);
                    AACTrackImpl aacTrack = new AACTrackImpl(audioFile);
                    m.addTrack(aacTrack);
                }

                Container out = new DefaultMp4Builder().build(m);

                if (tempMp4File != null) {
                    fos = new FileOutputStream(tempMp4File);
                    FileChannel fc = fos.getChannel();
                    out.writeContainer(fc);
                    fc.close();
                    remuxToMp4(getCachePath(sessionId + "cache.mp4"), path, info, rotation);
                } else {
                    fos = new FileOutputStream(mp4file);
                    FileChannel fc = fos.getChannel();
                    out.writeContainer(fc);
                    fc.close();
                    info.setResult(true);
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            info.setResult(false);
        } catch (IOException e) {
            e.printStackTrace();

            info.setResult(false);
        } catch (Exception e) {
            e.printStackTrace();
            info.setResult(false);
        } catch (Throwable t) {
            // errors are swallowed; the info is returned as it stands
        } finally {
        	closeStream(fos);
        	closeStream(videoFile);
        	closeStream(audioFile);
        	// Cache cleanup runs on every outcome, subject to the once-per-minute throttle in
        	// clearOldCache, but only once the latest session is packaged and none records, as it
        	// deletes the cache files of every session.
        	synchronized (this) {
        		// Example: session "A" is packaging while "B" records. this.sessionId is "B" and
        		// outputPath is set, so cleanup is skipped and B's open scratch files survive.
        		if (sessionId.equals(this.sessionId) && outputPath == null) {
        			CacheFiles.clearOldCache(CacheFiles.getCacheDir(appContext));
        		}
        	}
        }
        return info;
    }

    /**
     * sourcePath is the unrotated temp file and targetPath the final output. The result is set true
     * only after the rewrite completes.
     */
    private void remuxToMp4(String sourcePath, String targetPath, MP4Info info, int rotation) {

        IsoFile isoFile = null;
        FileOutputStream fos = null;
        try {
            // Only IOException is caught in this method; other exceptions rise to packageToMp4's
            // broader catches, which set the result false.
            isoFile = new IsoFile(sourcePath);
            Movie m = new Movie();
            List<TrackBox> trackBoxes = isoFile.getMovieBox().getBoxes(TrackBox.class);
            // This default is never reached from packageToMp4, which calls this method only for
            // 90, 180 or 270.
            Matrix mtx = Matrix.ROTATE_0;

            if (rotation == 90) {
                mtx = Matrix.ROTATE_90;
            } else if (rotation == 180) {
                mtx = Matrix.ROTATE_180;
            } else if (rotation == 270) {
                mtx = Matrix.ROTATE_270;
            }
            for (TrackBox trackBox : trackBoxes) {
                // The rotation is written into each track header's matrix for players to apply on
                // display; the samples themselves are copied, not re-encoded.
                trackBox.getTrackHeaderBox().setMatrix(mtx);
                m.addTrack(new Mp4TrackImpl(trackBox));
            }
            File mp4file = new File(targetPath);
            if (!mp4file.exists()) {
                mp4file.createNewFile();
            }
            Container out = new DefaultMp4Builder().build(m);

            fos = new FileOutputStream(mp4file);
            FileChannel fc = fos.getChannel();
            out.writeContainer(fc);
            fc.close();
            info.setResult(true);
        } catch (IOException e) {
            e.printStackTrace();
            info.setResult(false);
        } finally {
            closeStream(fos);
            closeStream(isoFile);
        }
    }
}
