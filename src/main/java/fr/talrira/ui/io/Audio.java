/*
 * Records microphone audio into an in-memory AIFF file and plays back AIFF buffers, cached offline
 * data or URLs, one operation at a time. The two atomic flags act as a shared busy state. Each
 * public start method checks both flags, sets one, registers the singleton with Events.MAIN and
 * posts a private event. The matching onEventBackgroundThread handler unregisters and runs a
 * blocking loop that polls the flag, so the stop methods only clear it. Media-player playback
 * keeps the current URL, start time and duration under mLock for the query methods, and it posts
 * duration and end events around each run.
 */
package fr.talrira.ui.io;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.json.requests.Offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.HttpUrl;

public enum Audio {
    INSTANCE;

    /**
     * Posted once the player is prepared, before playback starts; duration is in whole seconds,
     * rounded up.
     */
    public static class AudioPlayDurationEvent implements Events.Event {
        public final String url;
        public final int duration;
        private AudioPlayDurationEvent(final String url, final int duration) {
            this.url = url;
            this.duration = duration;
        }
    }

    /**
     * Posted when a media-player playback loop ends. It carries the URL stored under the lock,
     * which is the one that was playing.
     */
    public static class EndUrlEvent implements Events.Event {
        public final String url;
        private EndUrlEvent(final String url) {
            this.url = url;
        }
    }

    /**
     * bytes is a complete AIFF file built by the record handler. error is true when the recorder
     * was already stopped right after startRecording; the loop then exits on its first pass,
     * leaving only the header.
     */
    public static class AudioCaptureEvent implements Events.Event {
        public final byte[] bytes;
        public final boolean error;
        private AudioCaptureEvent(final byte[] bytes,
                                  final boolean error) {
            this.bytes = bytes;
            this.error = error;
        }
    }
    /**
     * Routes a URL to the MediaPlayer.create handler.
     */
    private static class PlayUrlEvent implements Events.Event {
        public final String url;
        private PlayUrlEvent(final String url) {
            this.url = url;
        }
    }
    /**
     * Carries offline bytes, the URL used for events and state, and the file name used for the
     * temporary file below API 23.
     */
    private static class PlayDataEvent implements Events.Event {
        public final byte[] data;
        public final String name;
        public final String url;
        private PlayDataEvent(final String url,
                              final String name,
                              final byte[] data) {
            this.data = data;
            this.name = name;
            this.url = url;
        }
    }
    /**
     * Carries an AIFF buffer in the layout written by writeAudioHeader, played through AudioTrack.
     */
    private static class PlayEvent implements Events.Event {
        public final byte[] bytes;
        private PlayEvent(final byte[] bytes) {
            this.bytes = bytes;
        }
    }

    /**
     * Stateless trigger for the record handler; the captured bytes come back in AudioCaptureEvent.
     */
    private enum RecordEvent implements Events.Event {
        INSTANCE
    }

    /**
     * Recorder, track and header all assume 8000 Hz mono 16-bit. The header writes its sample rate
     * as fixed bytes, so changing FREQ alone leaves those bytes unchanged.
     */
    private final int FREQ = 8000;
    private final int RECORD_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private final int PLAYBACK_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;
    private final int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Takes the larger of the record and playback minimum sizes times 40, so the one mBuffer fits
     * a read or a write chunk in either direction.
     */
    private final int BUFFER_SIZE = Math.max(
            AudioRecord.getMinBufferSize(FREQ, RECORD_CHANNELS, FORMAT),
            AudioTrack.getMinBufferSize(FREQ, PLAYBACK_CHANNELS, FORMAT)
        ) * 40;
    /**
     * Shared by the record and AIFF playback loops; the flag checks in the start methods let only
     * one of them start at a time.
     */
    private final byte[] mBuffer = new byte[BUFFER_SIZE];
    private AtomicBoolean mRecording = new AtomicBoolean(false);
    private AtomicBoolean mPlaying = new AtomicBoolean(false);

    /**
     * These three are guarded by mLock. They hold null or -1 whenever no media-player playback is
     * running.
     */
    private String mUrl = null;
    private long mStartTime = -1;
    private int mDuration = -1;
    private Lock mLock = new ReentrantLock();

    /**
     * Returns false while anything records or plays. Registering before the post lets the handler
     * receive RecordEvent; each handler unregisters again, so this re-registers every time.
     */
    public boolean startRecording() {
        if (mPlaying.get() || mRecording.get()) {
            return false;
        }

        mRecording.set(true);
        if (!Events.MAIN.isRegistered(this)) {
            Events.MAIN.register(this);
        }
        Events.MAIN.post(RecordEvent.INSTANCE);
        return true;
    }

    /**
     * Only clears the flag; the record loop sees it after its current read returns and then builds
     * the result.
     */
    public boolean stopRecording() {
        if (!mRecording.get() || mPlaying.get()) {
            return false;
        }

        mRecording.set(false);
        return true;
    }

    /**
     * bytes must hold the 54-byte header from writeAudioHeader followed by big-endian samples, as
     * produced by a recording.
     */
    public boolean startPlaying(final byte[] bytes) {
        if (mPlaying.get() || mRecording.get()) {
            return false;
        }

        mPlaying.set(true);
        if (!Events.MAIN.isRegistered(this)) {
            Events.MAIN.register(this);
        }
        Events.MAIN.post(new PlayEvent(bytes));
        return true;
    }

    public boolean stopPlaying() {
        if (!mPlaying.get() || mRecording.get()) {
            return false;
        }

        mPlaying.set(false);
        return true;
    }

    /**
     * Streams the URL through MediaPlayer.create without looking at offline data.
     */
    public boolean startPlaying(final String url) {
        if (mPlaying.get() || mRecording.get()) {
            return false;
        }

        mPlaying.set(true);
        if (!Events.MAIN.isRegistered(this)) {
            Events.MAIN.register(this);
        }
        Events.MAIN.post(new PlayUrlEvent(url));
        return true;
    }

    /**
     * A null name checks general offline availability and a non-null name checks that named set.
     * Cached non-empty data is played from memory, otherwise the URL is streamed.
     */
    public boolean startPlaying(final String url, final String name) {
        if (mPlaying.get() || mRecording.get()) {
            return false;
        }

        mPlaying.set(true);
        if (!Events.MAIN.isRegistered(this)) {
            Events.MAIN.register(this);
        }

        if ((name == null && Offline.DATA.isAvailable()) || (name != null && Offline.DATA.isAvailable(name))) {
            final byte[] bytes = Offline.DATA.getData(url);

            if (bytes != null && bytes.length > 0) {
                // The last path segment becomes the file name, so a path /a/b.mp3 gives b.mp3.
                // With no segments, nothing is posted and false is returned.
                final List<String> paths = HttpUrl.parse(url).pathSegments();
                if (paths.size() > 0) {
                    final String resName = paths.get(paths.size() - 1);
                    Events.MAIN.post(new PlayDataEvent(url, resName, bytes));
                    return true;
                } else { return false; }
            } else {
                Events.MAIN.post(new PlayUrlEvent(url));
                return true;
            }
        } else {
            Events.MAIN.post(new PlayUrlEvent(url));
            return true;
        }
    }

    /**
     * Captures into a fixed 2,000,000-byte direct buffer. At 16000 bytes per second (8000 samples
     * of 2 bytes) that allows about 125 seconds, less the header and the last partial buffer.
     */
    @SuppressWarnings("unused")
    public void onEventBackgroundThread(final RecordEvent event) {
        Events.MAIN.unregister(this);
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        final ByteBuffer bb = ByteBuffer.allocateDirect(2000000);
        bb.order(ByteOrder.BIG_ENDIAN);
        writeAudioHeader(bb);

        final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, FREQ,
                RECORD_CHANNELS, FORMAT, BUFFER_SIZE);
        recorder.startRecording();
        boolean error = false;
        if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
            error = true;
        }

        while (true) {
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                mRecording.set(false);
                break;
            }

            // A negative error result leaves the copy loop without a pass; the recording state
            // check at the top of the loop then decides whether to continue.
            final int bufferReadResult = recorder.read(mBuffer, 0, BUFFER_SIZE);

            // Store samples big-endian
            for (int i = 0; i < bufferReadResult - 1; i += 2) {
                bb.put(mBuffer[i + 1]);
                bb.put(mBuffer[i]);
            }

            // Stop when asked or when the next read may no longer fit
            if (!mRecording.get() || bb.remaining() < BUFFER_SIZE) {
                mRecording.set(false);
                recorder.stop();
                break;
            }
        }

        // Patches the size fields once the final length is known. The copy then takes bytes 0 to
        // the position that updateAudioHeader restores.
        updateAudioHeader(bb);
        final byte[] bytes = new byte[bb.position()];
        bb.position(0);
        bb.get(bytes);
        Events.MAIN.post(new AudioCaptureEvent(bytes, error));

        recorder.release();
    }

    @SuppressWarnings("unused")
    public void onEventBackgroundThread(final PlayEvent event) {
        // Clears the URL state because raw AIFF playback has no URL; isPlayingUrl stays false for
        // it and no EndUrlEvent is posted.
        Events.MAIN.unregister(this);
        mLock.lock();
        try {
            mUrl = null;
            mStartTime = -1;
            mDuration = -1;
        } finally {
            mLock.unlock();
        }

        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        final ByteBuffer bb = ByteBuffer.wrap(event.bytes);
        // Skips the 54 header bytes; data shorter than that cannot be read.
        bb.position(54);

        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, FREQ,
                PLAYBACK_CHANNELS, FORMAT, BUFFER_SIZE, AudioTrack.MODE_STREAM);
        track.play();

        final byte[] data = event.bytes;
        int offset = 54;
        int underrun = 0;

        while (true) {
            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                mPlaying.set(false);
                break;
            }

            // Rewind over the bytes the track did not accept
            if (underrun != 0) {
                offset -= underrun;
                bb.position(offset);
            }

            int toProcess = BUFFER_SIZE;

            // The last chunk is clipped to what remains. Once offset reaches the end, toProcess
            // becomes 0 and the check below stops the track.
            if (offset + toProcess >= data.length) {
                toProcess = data.length - offset;
            }

            bb.get(mBuffer, 0, toProcess);
            offset += toProcess;

            // Swap sample byte order
            for (int i = 0; i < toProcess - 1; i += 2) {
                final byte b = mBuffer[i];
                mBuffer[i] = mBuffer[i + 1];
                mBuffer[i + 1] = b;
            }

            underrun = toProcess - track.write(mBuffer, 0, toProcess);

            if (toProcess == 0 || !mPlaying.get()) {
                mPlaying.set(false);
                track.stop();
                break;
            }
        }

        track.release();
    }

    @SuppressWarnings({"unused", "deprecation"})
    public void onEventBackgroundThread(final PlayDataEvent event) {
        Events.MAIN.unregister(this);
        // API 23 and up feed the bytes from memory through MediaDataSource. Older versions write
        // them to a file in the public Downloads directory and play that file.
        if (Build.VERSION.SDK_INT >= 23) { // Marshmallow
            final MediaPlayer player = new MediaPlayer();
            player.setDataSource(new MediaDataSource() {
                @Override
                public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
                    // Returning -1 marks end of data. Reads are clipped, so with 1000 bytes,
                    // position 900 and size 512, count is 100.
                    if (position >= event.data.length) {
                        return -1;
                    }
                    final int count = (int) Math.min(size, event.data.length - position);
                    System.arraycopy(event.data, (int) position, buffer, offset, count);
                    return count;
                }

                @Override
                public long getSize() throws IOException {
                    return event.data.length;
                }

                @Override
                public void close() throws IOException {
                    // do nothing
                }
            });
            try {
                player.prepare();
            } catch (IOException e) {
                mPlaying.set(false);
                player.release();
                throw new RuntimeException(e);
            }
            // Rounds milliseconds up, so 2500 ms gives 3. A report between -999 and 0 ms gives 0,
            // and the loop below then stops at once.
            final int duration = (int) Math.ceil(player.getDuration() / 1000.0); // second

            Events.MAIN.post(new AudioPlayDurationEvent(event.url, duration));
            // State is published only after prepare and after the duration event, so isPlayingUrl
            // is false while the source loads.
            mLock.lock();
            try {
                mUrl = event.url;
                mStartTime = System.currentTimeMillis();
                mDuration = duration;
            } finally {
                mLock.unlock();
            }

            player.start();

            // Polls every 60 ms. It exits when the player finishes on its own or when stopPlaying
            // cleared the flag; the player is stopped only in the second case.
            while (true) {
                if (!player.isPlaying()) {
                    mPlaying.set(false);
                    break;
                }

                if (duration == 0 || !mPlaying.get()) {
                    mPlaying.set(false);
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    break;
                }

                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    // pass
                }
            }

            // Reads mUrl under the same lock that clears it, so the end event names the URL that
            // just finished.
            mLock.lock();
            try {
                Events.MAIN.post(new EndUrlEvent(mUrl));
                mUrl = null;
                mStartTime = -1;
                mDuration = -1;
            } finally {
                mLock.unlock();
            }

            player.release();
        } else {
            // The file is named after the URL's last segment. It is deleted after release and also
            // marked for deletion on exit.
            final File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            //noinspection ResultOfMethodCallIgnored
            root.mkdirs();
            final File file;
            try {
                file = new File(root, event.name);
                file.deleteOnExit();
                final FileOutputStream fos = new FileOutputStream(file);
                fos.write(event.data);
                fos.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            final MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(file.getPath());
                player.prepare();
            } catch (IOException e) {
                mPlaying.set(false);
                player.release();
                throw new RuntimeException(e);
            }
            final int duration = (int) Math.ceil(player.getDuration() / 1000.0); // second

            Events.MAIN.post(new AudioPlayDurationEvent(event.url, duration));
            mLock.lock();
            try {
                mUrl = event.url;
                mStartTime = System.currentTimeMillis();
                mDuration = duration;
            } finally {
                mLock.unlock();
            }

            player.start();

            while (true) {
                if (!player.isPlaying()) {
                    mPlaying.set(false);
                    break;
                }

                if (duration == 0 || !mPlaying.get()) {
                    mPlaying.set(false);
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    break;
                }

                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    // pass
                }
            }

            mLock.lock();
            try {
                Events.MAIN.post(new EndUrlEvent(mUrl));
                mUrl = null;
                mStartTime = -1;
                mDuration = -1;
            } finally {
                mLock.unlock();
            }

            player.release();

            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    @SuppressWarnings("unused")
    public void onEventBackgroundThread(final PlayUrlEvent event) {
        Events.MAIN.unregister(this);

        // create prepares synchronously. On failure it returns null, and the flag is cleared
        // without posting any event so a later start can proceed.
        final MediaPlayer player = MediaPlayer.create(App.get(), Uri.parse(event.url));
        if (player == null) {
            mPlaying.set(false);
            return;
        }
        final int duration = (int) Math.ceil(player.getDuration() / 1000.0); // second

        Events.MAIN.post(new AudioPlayDurationEvent(event.url, duration));
        mLock.lock();
        try {
            mUrl = event.url;
            mStartTime = System.currentTimeMillis();
            mDuration = duration;
        } finally {
            mLock.unlock();
        }

        player.start();

        while (true) {
            if (!player.isPlaying()) {
                mPlaying.set(false);
                break;
            }

            if (duration == 0 || !mPlaying.get()) {
                mPlaying.set(false);
                if (player.isPlaying()) {
                    player.stop();
                }
                break;
            }

            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                // pass
            }
        }

        mLock.lock();
        try {
            Events.MAIN.post(new EndUrlEvent(mUrl));
            mUrl = null;
            mStartTime = -1;
            mDuration = -1;
        } finally {
            mLock.unlock();
        }

        player.release();
    }

    public boolean isRecording() {
        return mRecording.get();
    }

    /**
     * Matches only while a media-player playback is between preparation and its end event; a null
     * argument gives false.
     */
    public boolean isPlayingUrl(final String url) {
        mLock.lock();
        try {
            return (mUrl != null && url != null) && mUrl.equals(url);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Wall-clock milliseconds at player start, or -1 when idle. Together with getDuration
     * (seconds), callers can work out progress.
     */
    public long getStartTime() {
        mLock.lock();
        try {
            return mStartTime;
        } finally {
            mLock.unlock();
        }
    }

    public int getDuration() {
        mLock.lock();
        try {
            return mDuration;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Writes exactly 54 bytes: FORM id and size (8), AIFF id (4), COMM id and size (8), an 18-byte
     * COMM body (2+4+2+10), SSND id and size (8), and offset plus block size (8). AIFF playback
     * skips this length. Both size fields and the frame count start as 0 and are patched by
     * updateAudioHeader.
     */
    private void writeAudioHeader(final ByteBuffer bb) {
        bb.put((byte) 0x46); // F
        bb.put((byte) 0x4F); // O
        bb.put((byte) 0x52); // R
        bb.put((byte) 0x4D); // M

        bb.putInt(0x0); // AIFF chunk size

        bb.put((byte) 0x41); // A
        bb.put((byte) 0x49); // I
        bb.put((byte) 0x46); // F
        bb.put((byte) 0x46); // F

        bb.put((byte) 0x43); // C
        bb.put((byte) 0x4F); // O
        bb.put((byte) 0x4D); // M
        bb.put((byte) 0x4D); // M

        // 18 bytes: channel count, frame count, sample size and the 10-byte rate.
        bb.putInt(0x12); // COMM chunk size

        bb.putShort((short) 0x1); // Number of channels

        bb.putInt(0x0); // Number of sample frames

        bb.putShort((short) 0x10); // Sample size

        // Sample rate encoded float.80
        bb.put((byte) 0x40);
        bb.put((byte) 0x0E);
        bb.put((byte) 0x1F);
        bb.put((byte) 0x40);
        bb.put((byte) 0x0);
        bb.put((byte) 0x0);
        bb.put((byte) 0x0);
        bb.put((byte) 0x0);
        bb.put((byte) 0x0);
        bb.put((byte) 0x0);

        bb.put((byte) 0x53); // S
        bb.put((byte) 0x53); // S
        bb.put((byte) 0x4E); // N
        bb.put((byte) 0x44); // D

        bb.putInt(0x0); // SSND chunk size
        bb.putLong(0x0); // Offset and block size
    }

    /**
     * The offsets follow the layout above: 4 is the FORM size, 22 the frame count and 42 the SSND
     * size. For len 16054, the fields become 16046, 8000 frames (one second of mono 16-bit audio)
     * and 16008, which is the data plus its 8 offset and block bytes.
     */
    private void updateAudioHeader(final ByteBuffer bb) {
        final int len = bb.position();
        bb.position(4);
        bb.putInt(len - 8); // AIFF chunk size

        bb.position(22);
        bb.putInt((len - 54) / 2); // Number of sample frames

        bb.position(42);
        bb.putInt(len - 46); // SSND chunk size

        // Restores the end position so the caller copies the whole buffer.
        bb.position(len);
    }
}
