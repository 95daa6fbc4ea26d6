package jp.co.obranix.framework;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.Queue;

public class AudioPlayer {

    /**
     * Slot counts. The Impl methods and most public entry points ignore any id outside 0..255, and
     * the slot arrays below are sized by these values.
     */
    private static final int MAX_BGM_NUM = 256;
    private static final int MAX_SE_NUM = 256;

    /**
     * Guards the BGM slots and their MediaPlayers in sync mode, including inside the completion
     * callback. The BGMInf/SEInf records and the static synchronized SE methods use the separate
     * AudioPlayer.class monitor instead.
     */
    private static final Object BgmMutex;

    static {
        BgmMutex = new Object();
    }
    /**
     * When true, public calls do their work on the calling thread; when false, they post a UIEvent
     * and the work happens in update(). Both flags are replaced by onLoad.
     */
    private static boolean isSyncBgm_ = true;
    private static boolean isSyncSe_ = true;

    //***********************************************************************************************
    // const definition
    //***********************************************************************************************
    private static final String FileScheme = "file://";
    private static final String ResScheme = "resource://";
    private static final String AssetScheme = "asset://";


    //***********************************************************************************************
    // API for Framework
    //***********************************************************************************************
    public static void onLoad(boolean isSyncBgm, boolean isSyncSe)
    {
        // The flags decide, for every later call, whether it runs at once or is queued, so they
        // are set before anything else happens.
        isSyncBgm_ =isSyncBgm;
        isSyncSe_ = isSyncSe;

        // Dropping leftover events keeps a previous session's requests from replaying. onLoadSE
        // then creates the SoundPool that every SE method uses.
        q_.clear();
        onLoadBGM();
        onLoadSE();
    }
    public static void onUnload()
    {
        // Both unload steps run before the queue is cleared. onUnloadSE releases the SoundPool and
        // sets it to null, so SE calls need a new onLoad after this.
        onUnloadBGM();
        onUnloadSE();

        q_.clear();
    }

    public static void onResume()
    {
        // Restarts BGM players before the native side is told about the resume.
        onResumeBGM();
        onResumeSE();

        onResumeNDK();
    }

    public static void onSuspend()
    {
        // BGM is paused, keeping its position, while SE streams are stopped outright, so only BGM
        // continues after onResume.
        onSuspendBGM();
        onSuspendSE();

        onSuspendNDK();
    }

    //***********************************************************************************************
    // functions for BGM
    //***********************************************************************************************
    static int findBGM(MediaPlayer mp)
    {
        // Maps a MediaPlayer back to its slot, since the completion callback receives only the
        // player. Returns -1 once the player has been released or replaced, because stopBGMImpl
        // nulls the slot's media.
        for (int i = 0; i < MAX_BGM_NUM; i++) {
            if (bgms_[i].media == mp) {
                return i;
            }
        }
        return -1;
    }

    public static boolean loadBGM(int bgmId, byte[] data)
    {
        // The caller-facing record is reset to volume 1 and not playing right away, so the getters
        // show the load even while the real work is still queued.
        synchronized(AudioPlayer.class) {
            BGMInf inf = bgmInf[bgmId];
            inf.vol = 1.0f;
            inf.isPlaying = false;
        }

        // The event is built in both modes, and sync mode simply reads its fields back. The method
        // returns true even if writing the cache file fails.
        UIEvent e = new UIEvent(UIEvent.TypeLoadBGM1);
        e.bgmId = bgmId;
        e.data = data;

        if(isSyncBgm_)
            loadBGMImpl(e.bgmId, e.data);
        else
            EventQueue.postSNDEvent(e);
        return true;

    }

    private static void loadBGMImpl(int bgmId, byte[] data)
    {
        if (0<=bgmId && MAX_BGM_NUM>bgmId) {
            // Sync mode holds BgmMutex and swallows every throwable. Async mode runs on the thread
            // that calls update(), with no lock.
            if(isSyncBgm_) {
                synchronized (BgmMutex) {
                    try {
                        if (saveBGMCache(bgmId, data)) {
                            BGM bgm = bgms_[bgmId];
                            bgm.url = getBGMCacheUrl(bgmId);
                            bgm.vol = 1.0f;
                            bgm.loopNums = 0;
                            bgm.loopBeginSec = 0.0f;
                        }
                    } catch (Throwable e) {
                    }
                }
            }
            else
            {
                if (saveBGMCache(bgmId, data)) {
                    BGM bgm = bgms_[bgmId];
                    bgm.url = getBGMCacheUrl(bgmId);
                    bgm.vol = 1.0f;
                    bgm.loopNums = 0;
                    bgm.loopBeginSec = 0.0f;
                }
            }
        }
    }

    public static boolean loadBGM(int bgmId, String url)
    {
        boolean isSucceeded = false;
        // Only an existing source is accepted. For a missing one, the method returns false and
        // changes neither record.
        if (isExistData(url)) {
            synchronized(AudioPlayer.class) {
                BGMInf inf = bgmInf[bgmId];
                inf.vol = 1.0f;
                inf.isPlaying = false;
            }

            UIEvent e = new UIEvent(UIEvent.TypeLoadBGM2);
            e.bgmId = bgmId;
            e.url = url;

            if(isSyncBgm_)
                loadBGMImpl(e.bgmId, e.url);
            else
                EventQueue.postSNDEvent(e);
            isSucceeded = true;
        }
        return isSucceeded;
    }

    private static void loadBGMImpl(int bgmId, String url)
    {
        // Only records the URL and resets volume and loop data; the player is created at play
        // time.
        if (0<=bgmId && MAX_BGM_NUM>bgmId) {
            if(isSyncBgm_) {
                synchronized(BgmMutex) {
                    try {
                        BGM bgm = bgms_[bgmId];
                        bgm.url = url;
                        bgm.vol = 1.0f;
                        bgm.loopNums = 0;
                        bgm.loopBeginSec = 0.0f;
                    } catch (Throwable e) {}
                }
            }
            else
            {
                BGM bgm = bgms_[bgmId];
                bgm.url = url;
                bgm.vol = 1.0f;
                bgm.loopNums = 0;
                bgm.loopBeginSec = 0.0f;
            }
        }
    }

    public static void unloadBGM(int bgmId)
    {
        // Unlike load, play and stop, unload leaves the BGMInf record as it was.
        if (0<=bgmId && MAX_BGM_NUM>bgmId) {
            UIEvent e = new UIEvent(UIEvent.TypeUnloadBGM);
            e.bgmId = bgmId;
            if(isSyncBgm_)
                unloadBGMImpl(e.bgmId);
            else
                EventQueue.postSNDEvent(e);
        }
    }

    private static void unloadBGMImpl(int bgmId)
    {
        // Releases the player, deletes the cache file and empties the URL. A later playBGMImpl
        // then gets no player and clears the playing flag. removeFile ignores a missing file, so
        // URL-loaded slots unload the same way.
        if (0<=bgmId && MAX_BGM_NUM>bgmId) {
            if(isSyncBgm_) {
                synchronized(BgmMutex) {
                    if (0<=bgmId && MAX_BGM_NUM>bgmId) {
                        try {
                            // stopBGMImpl takes BgmMutex again, which Java monitors allow on the
                            // same thread. It has to run before media is nulled, because it
                            // reaches the player through bgm.media.
                            stopBGMImpl(bgmId);

                            removeBGMCache(bgmId);

                            BGM bgm = bgms_[bgmId];
                            bgm.media = null;
                            bgm.url = "";
                            bgm.vol = 1.0f;
                            bgm.loopNums = 0;
                            bgm.loopBeginSec = 0.0f;
                        } catch (Throwable e) {
                        }
                    }
                }
            }
            else
            {
                if(0<=bgmId && MAX_BGM_NUM>bgmId) {
                    stopBGMImpl(bgmId);

                    removeBGMCache(bgmId);

                    BGM bgm = bgms_[bgmId];
                    bgm.media = null;
                    bgm.url = "";
                    bgm.vol = 1.0f;
                    bgm.loopNums = 0;
                    bgm.loopBeginSec = 0.0f;
                }
            }
        }
    }

    public static void playBGM(int bgmId, int loopNum, final float loopBeginSec)
    {
        // isPlaying becomes true immediately, even before the player starts.
        if (0<=bgmId && MAX_BGM_NUM>bgmId) {
            synchronized(AudioPlayer.class) {
                BGMInf inf = bgmInf[bgmId];
                inf.isPlaying = true;
            }

            // loopNum is the number of extra passes after the first. Positive counts are
            // decremented at each completion, and any negative value repeats forever.
            UIEvent e = new UIEvent(UIEvent.TypePlayBGM);
            e.bgmId = bgmId;
            e.loopNum = loopNum;
            e.loopBeginSec = loopBeginSec;
            if(isSyncBgm_)
                playBGMImpl(e.bgmId,e.loopNum,e.loopBeginSec);
            else
                EventQueue.postSNDEvent(e);
        }
    }

    private static void playBGMImpl(final int bgmId, int loopNum, final float loopBeginSec)
    {
        // Each play releases the slot's old player and builds a new one from bgm.url, so playing
        // again always restarts from the beginning.
        if (0<=bgmId && MAX_BGM_NUM>bgmId) {
            if(isSyncBgm_) {
                synchronized (BgmMutex) {
                    if (0 <= bgmId && MAX_BGM_NUM > bgmId) {
                        try {
                            BGM bgm = bgms_[bgmId];
                            stopBGMImpl(bgmId);

                            MediaPlayer media = loadMediaPlayer(bgm.url);
                            // When no player can be created, for example because the URL is empty
                            // after an unload or the file is missing, stopBGM clears the flag set
                            // by playBGM. In async mode, stopBGM posts another stop event.
                            if (media == null) {
                                stopBGM(bgmId);
                            } else {
                                bgm.loopNums = loopNum;
                                bgm.loopBeginSec = loopBeginSec;
                                media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        // Taking BgmMutex keeps the loop logic from interleaving
                                        // with sync-mode slot changes made through the public
                                        // calls.
                                        synchronized (BgmMutex) {
                                            try {
                                                int id = findBGM(mp);
                                                if (id >= 0) {
                                                    BGM bgm = bgms_[id];
                                                    // Example: loopNum 2 plays the whole track once and
                                                    // then repeats from loopBeginSec twice (2 then 1
                                                    // left). At the third completion the count is 0 and
                                                    // the slot stops, giving three passes in total.
                                                    if (bgm.loopNums != 0) {
                                                        // Seconds are converted to the milliseconds seekTo
                                                        // expects, so 1.5 s becomes 1500 ms.
                                                        bgm.media.seekTo((int) (bgm.loopBeginSec * 1000.0f));
                                                        bgm.media.start();
                                                        if (bgm.loopNums > 0) {
                                                            --bgm.loopNums;
                                                        }
                                                    } else {
                                                        // The last completion releases the player and clears
                                                        // isPlaying, so isPlayingBGM turns false without any
                                                        // stop call.
                                                        stopBGMImpl(id);
                                                        synchronized (AudioPlayer.class) {
                                                            BGMInf inf = bgmInf[id];
                                                            inf.isPlaying = false;
                                                        }
                                                    }
                                                }
                                            } catch (Throwable e) {
                                            }
                                        }
                                    }
                                });
                                // Stored before start() so that findBGM can match this player when
                                // it completes.
                                bgm.media = media;
                                media.seekTo(0);
                                // Uses the slot's stored volume. setBGMVolume after a load
                                // therefore carries over to every later play, while loadBGMImpl
                                // resets it to 1.0.
                                media.setVolume(bgm.vol, bgm.vol);
                                media.start();
                            }
                        } catch (Throwable e) {
                        }
                    }
                }
            }
            else
            {

                if (0<=bgmId && MAX_BGM_NUM>bgmId) {
                    BGM bgm = bgms_[bgmId];
                    stopBGMImpl(bgmId);

                    MediaPlayer media = loadMediaPlayer(bgm.url);
                    if (media == null) {
                        stopBGM(bgmId);
                    } else {
                        bgm.loopNums = loopNum;
                        bgm.loopBeginSec = loopBeginSec;
                        media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // Async-mode variant of the same loop logic, run without BgmMutex.
                                int id = findBGM(mp);
                                if (id >= 0) {
                                    BGM bgm = bgms_[id];
                                    if (bgm.loopNums != 0) {
                                        bgm.media.seekTo((int) (bgm.loopBeginSec * 1000.0f));
                                        bgm.media.start();
                                        if (bgm.loopNums > 0) {
                                            --bgm.loopNums;
                                        }
                                    } else {
                                        stopBGMImpl(id);
                                        synchronized(AudioPlayer.class) {
                                            BGMInf inf = bgmInf[id];
                                            inf.isPlaying = false;
                                        }
                                    }
                                }
                            }
                        });
                        bgm.media = media;
                        media.seekTo(0);
                        media.setVolume(bgm.vol, bgm.vol);
                        media.start();
                    }
                }
            }
        }
    }

    public static void stopBGM(int bgmId)
    {
        if (0<=bgmId && MAX_BGM_NUM>bgmId) {
            // Clears the flag immediately, whether the stop runs now or is queued.
            synchronized(AudioPlayer.class) {
                BGMInf inf = bgmInf[bgmId];
                inf.isPlaying = false;
            }

            UIEvent e = new UIEvent(UIEvent.TypeStopBGM);
            e.bgmId = bgmId;
            if(isSyncBgm_)
                stopBGMImpl(e.bgmId);
            else
                EventQueue.postSNDEvent(e);
        }
    }

    private static void stopBGMImpl(int bgmId)
    {
        // Stops, detaches the listener and releases the player, then nulls it. After that findBGM
        // no longer matches the player and repeated stops do nothing.
        if (0<=bgmId && MAX_BGM_NUM>bgmId) {
            if(isSyncBgm_) {
                synchronized(BgmMutex) {
                    if (0<=bgmId && MAX_BGM_NUM>bgmId) {
                        try {
                            BGM bgm = bgms_[bgmId];
                            if (bgm.media != null) {
                                bgm.media.stop();
                                bgm.media.setOnCompletionListener(null);
                                bgm.media.release();
                                bgm.media = null;
                            }
                        } catch (Throwable e) {
                        }
                    }
                }
            }
            else
            {
                if (0<=bgmId && MAX_BGM_NUM>bgmId) {
                    BGM bgm = bgms_[bgmId];
                    if (bgm.media != null) {
                        bgm.media.stop();
                        bgm.media.setOnCompletionListener(null);
                        bgm.media.release();
                        bgm.media = null;
                    }
                }
            }
        }
    }

    public static boolean isPlayingBGM(int bgmId)
    {
        boolean isPlaying = false;
        // Reads the caller-facing record, so the answer reflects the latest public call and the
        // last completion, not the player itself. Out-of-range ids report false.
        if (0<=bgmId && MAX_BGM_NUM>bgmId) {
            synchronized(AudioPlayer.class) {
                BGMInf inf = bgmInf[bgmId];
                isPlaying = inf.isPlaying;
            }
        }
        return isPlaying;
    }

    public static void setBGMVolume(int bgmId, float volume)
    {
        if (0<=bgmId && MAX_BGM_NUM>bgmId) {
            // Recorded at once for getBGMVolume. The Impl method stores the volume for later plays
            // and applies it to a live player if there is one.
            synchronized(AudioPlayer.class) {
                BGMInf inf = bgmInf[bgmId];
                inf.vol = volume;
            }

            UIEvent e = new UIEvent(UIEvent.TypeSetBGMVolume);
            e.bgmId  = bgmId;
            e.volume = volume;

            if(isSyncBgm_)
                setBGMVolumeImpl(e.bgmId,e.volume);
            else
                EventQueue.postSNDEvent(e);

        }
    }

    private static void setBGMVolumeImpl(int bgmId, float volume)
    {
        if (0<=bgmId && MAX_BGM_NUM>bgmId) {
            if(isSyncBgm_) {
                synchronized(BgmMutex) {
                    if (0<=bgmId && MAX_BGM_NUM>bgmId) {
                        try {
                            BGM bgm = bgms_[bgmId];
                            bgm.vol = volume;
                            if (bgm.media != null) {
                                bgm.media.setVolume(bgm.vol, bgm.vol);
                            }
                        } catch (Throwable e) {}
                    }
                }
            }
            else
            {
                if (0<=bgmId && MAX_BGM_NUM>bgmId) {
                    BGM bgm = bgms_[bgmId];
                    bgm.vol = volume;
                    if (bgm.media != null) {
                        bgm.media.setVolume(bgm.vol, bgm.vol);
                    }
                }
            }
        }
    }

    public static float getBGMVolume(int bgmId)
    {
        float vol = 0.0f;
        // Returns 0.0 for out-of-range ids; otherwise returns the last value set, or 1.0 after a
        // load.
        if (0<=bgmId && MAX_BGM_NUM>bgmId) {
            synchronized(AudioPlayer.class) {
                BGMInf inf = bgmInf[bgmId];
                vol = inf.vol;
            }
        }
        return vol;
    }

    private static String getBGMCacheLocation(int bgmId)
    {
        // Relative path under the app's files directory; writeFile creates the lmr_snd folder on
        // first use.
        return "lmr_snd/" + bgmId + ".bgm";
    }
    private static String getBGMCacheUrl(int bgmId)
    {
        return FileScheme + getBGMCacheLocation(bgmId);
    }
    private static boolean saveBGMCache(int bgmId, byte[] data)
    {
        return writeFile(getBGMCacheLocation(bgmId), data);
    }
    private static void removeBGMCache(int bgmId)
    {
        removeFile(getBGMCacheLocation(bgmId));
    }

    private static void onLoadBGM()
    {
    }
    private static void onUnloadBGM()
    {
        // Unloads every slot, which stops players and deletes each BGM cache file.
        for(int i=0; i<MAX_BGM_NUM; ++i) {
            unloadBGMImpl(i);
        }

    }
    private static void onResumeBGM()
    {
        // Restarts each slot that still holds a player; unloaded or finished slots have null media
        // and are skipped.
        if(isSyncBgm_) {
            synchronized(BgmMutex) {
                try {
                    for (int i = 0; i < MAX_BGM_NUM; ++i) {
                        BGM bgm = bgms_[i];
                        if (bgm.media != null) {
                            bgm.media.start();
                        }
                    }
                } catch (Throwable e) {
                }
            }
        }
        else
        {

            for (int i = 0; i < MAX_BGM_NUM; ++i) {
                BGM bgm = bgms_[i];
                if (bgm.media != null) {
                    bgm.media.start();
                }
            }
        }
    }
    private static void onSuspendBGM()
    {
        // Pauses rather than stops, so onResumeBGM continues from the same position.
        if(isSyncBgm_) {
            synchronized(BgmMutex) {
                try
                {
                    for (int i = 0; i < MAX_BGM_NUM; ++i) {
                        BGM bgm = bgms_[i];
                        if (bgm.media != null) {
                            bgm.media.pause();
                        }
                    }
                } catch (Throwable e) {
                }
            }
        }
        else
        {
            for (int i = 0; i < MAX_BGM_NUM; ++i) {
                BGM bgm = bgms_[i];
                if (bgm.media != null) {
                    bgm.media.pause();
                }
            }

        }

    }

    /**
     * Parallel arrays indexed by slot. bgmInf answers caller queries under AudioPlayer.class, and
     * bgms_ holds the actual players. Both are filled in the static block, so their elements are
     * never null.
     */
    private static final BGMInf bgmInf[] = new BGMInf[MAX_BGM_NUM];
    private static final BGM bgms_[] = new BGM[MAX_BGM_NUM];
    static
    {
        for (int i = 0; i < MAX_BGM_NUM; i++) {
            bgmInf[i] = new BGMInf();
        }
        for (int i = 0; i < MAX_BGM_NUM; i++) {
            bgms_[i] = new BGM();
        }
    }
    /**
     * Playback state of one slot. url is empty when unloaded, and loopNums counts the remaining
     * repeats (negative means forever).
     */
    private static final class BGM
    {
        MediaPlayer media = null;
        String  url       = "";
        float   vol       = 1.0f;
        int     loopNums  = 0;
        float   loopBeginSec = 0.0f;
    }
    /**
     * Caller-facing view of a BGM slot, updated at once by the public methods and by the final
     * completion callback.
     */
    private static final class BGMInf
    {
        float vol= 1.0f;
        boolean isPlaying = false;
    }

    //***********************************************************************************************
    // functions for SE
    //***********************************************************************************************

    static synchronized int findSE(int soundId)
    {
        // Maps a SoundPool sound id to its slot. It is static synchronized, so it shares the
        // AudioPlayer.class monitor with loadSEImpl and the record blocks.
        for (int i = 0; i < MAX_SE_NUM; i++) {
            if (ses_[i].soundId == soundId) {
                return i;
            }
        }
        return -1;
    }

    public static boolean loadSE(int seId, byte[] data)
    {
        // Resets the caller-facing volume to 1 right away, before any queued work. The method
        // always returns true.
        synchronized(AudioPlayer.class) {
            SEInf inf = seInf[seId];
            inf.vol = 1.0f;
        }

        UIEvent e = new UIEvent(UIEvent.TypeLoadSE1);
        e.seId = seId;
        e.data = data;

        if(isSyncSe_) {
            loadSEImpl(e.seId, e.data);

            SE se = ses_[seId];
            // SoundPool loads asynchronously, so sync mode polls in 1 ms sleeps until the load
            // listener sets isLoaded, or until soundId is 0 because the load failed and the slot
            // was wiped. The loop holds no lock, so the listener's synchronized findSE can still
            // run.
            while (!se.isLoaded && se.soundId != 0)
            {
                // wait until the sound pool reports the load as complete (a failed load leaves the slot unloaded)
                try{
                    Thread.sleep(1);
                }catch (Throwable t){}
            }
        }
        else
        {
            EventQueue.postSNDEvent(e);
        }
        return true;
    }
    private static synchronized void loadSEImpl(int seId, byte[] data)
    {
        // Synchronized on AudioPlayer.class. prepareLoadSE may rebuild the whole pool before this
        // load. The bytes go to lmr_snd/<id>.se and are loaded back through their file URL; if the
        // write fails, the slot is left untouched.
        if (0<=seId && MAX_SE_NUM>seId) {
            prepareLoadSE();

            if (saveSECache(seId, data)) {
                SE se = ses_[seId];
                // The slot is cleared and marked not loaded before the pool load, so the wait loop
                // and the load listener start from a known state.
                se.soundId = 0;
                se.streamId = 0;
                se.url = getSECacheUrl(seId);
                se.vol = 1.0f;
                se.loopNums = 0;
                se.isLoaded = false;


                // create sound
                int soundId = loadSoundPlayer(se.url);
                // SoundPool ids are positive, and the loaders return 0 on failure. Any
                // non-positive id makes unloadSEImpl wipe the slot and delete its cache file.
                if (soundId <= 0) {
                    unloadSEImpl(seId);
                } else {
                    se.soundId = soundId;
                }
            }
        }
    }

    public static boolean loadSE(int seId, String url)
    {
        boolean rc;
        // A missing source returns false and changes neither record.
        if (!isExistData(url)) {
            rc = false;
        }
        else {
            synchronized(AudioPlayer.class) {
                SEInf inf = seInf[seId];
                inf.vol = 1.0f;
            }

            UIEvent e = new UIEvent(UIEvent.TypeLoadSE2);
            e.seId = seId;
            e.url = url;

            if(isSyncSe_) {
                loadSEImpl(e.seId, e.url);

                SE se = ses_[seId];
                // Same wait as the byte-array variant: the loop ends when the listener marks the
                // slot loaded or the failed load leaves soundId at 0.
                while (!se.isLoaded && se.soundId != 0)
                {
                    // wait until the sound pool reports the load as complete (a failed load leaves the slot unloaded)
                    try{
                        Thread.sleep(1);
                    }catch (Throwable t){}
                }
            }
            else
            {
                EventQueue.postSNDEvent(e);
            }

            rc = true;
        }
        return rc;
    }
    private static synchronized void loadSEImpl(int seId, String url)
    {
        if (0<=seId && MAX_SE_NUM>seId) {
            // Same flow as the byte-array variant, but it loads straight from the caller's URL and
            // writes no cache file.
            prepareLoadSE();

            SE se = ses_[seId];
            se.soundId = 0;
            se.streamId = 0;
            se.url = url;
            se.vol = 1.0f;
            se.loopNums = 0;
            se.isLoaded = false;

            // create sound
            int soundId = loadSoundPlayer(se.url);
            if (soundId <= 0) {
                unloadSEImpl(seId);
            } else {
                se.soundId = soundId;
            }
        }
    }

    public static void unloadSE(int seId)
    {
        // Like unloadBGM, this leaves the caller-facing SEInf record as it was.
        if (0<=seId && MAX_SE_NUM>seId) {
            UIEvent e = new UIEvent(UIEvent.TypeUnloadSE);
            e.seId = seId;

            if(isSyncSe_)
                unloadSEImpl(e.seId);
            else
                EventQueue.postSNDEvent(e);
        }
    }
    private static void unloadSEImpl(int seId)
    {
        if (0<=seId && MAX_SE_NUM>seId) {
            // Stops the tracked stream, unloads the sample from the pool if one is loaded, deletes
            // the cache file and resets every field. It is also used to clean up after a failed
            // load.
            SE se = ses_[seId];

            stopSEImpl(seId);
            if (se.soundId != 0) {
                soundPool_.stop(se.streamId);
                soundPool_.unload(se.soundId);
                se.soundId = 0;
            }

            removeSECache(seId);

            se.soundId = 0;
            se.streamId = 0;
            se.url = "";
            se.vol = 1.0f;
            se.loopNums = 0;
            se.isLoaded = false;
        }
    }

    public static void playSE(int seId, int loopNum)
    {
        // loopNum goes straight to SoundPool.play: 0 plays once, -1 repeats forever, and n adds n
        // repeats.
        if (0<=seId && MAX_SE_NUM>seId) {
            UIEvent e = new UIEvent(UIEvent.TypePlaySE);
            e.seId = seId;
            e.loopNum = loopNum;

            if(isSyncSe_)
                playSEImpl(e.seId,e.loopNum);
            else
                EventQueue.postSNDEvent(e);
        }
    }
    private static void playSEImpl(int seId, int loopNum)
    {
        if (0<=seId && MAX_SE_NUM>seId) {
            // Each play records only its own stream id. Stop and volume calls then target the
            // newest stream, while an earlier stream from the same slot keeps running. It plays at
            // priority 0 and normal rate 1.0.
            SE se = ses_[seId];

            se.loopNums = loopNum;
            se.streamId = soundPool_.play(se.soundId, se.vol, se.vol, 0, se.loopNums, 1.0f);
        }
    }

    public static void stopSE(int seId)
    {
        // Stops only the stream started by the latest playSE for this slot.
        if (0<=seId && MAX_SE_NUM>seId) {
            UIEvent e = new UIEvent(UIEvent.TypeStopSE);
            e.seId = seId;

            if(isSyncSe_)
                stopSEImpl(e.seId);
            else
                EventQueue.postSNDEvent(e);

        }
    }
    private static void stopSEImpl(int seId)
    {
        // A streamId of 0 means no stream is tracked. Resetting it to 0 makes a second stop a
        // no-op.
        if (0<=seId && MAX_SE_NUM>seId) {
            SE se = ses_[seId];

            if (se.streamId != 0) {
                soundPool_.stop(se.streamId);
                se.streamId = 0;
            }
        }
    }

    public static void setSEVolume(int seId, float volume)
    {
        // Recorded at once so getSEVolume reflects the change before any queued work runs.
        if (0<=seId && MAX_SE_NUM>seId) {
            synchronized(AudioPlayer.class) {
                SEInf inf = seInf[seId];
                inf.vol = volume;
            }

            UIEvent e = new UIEvent(UIEvent.TypeSetSEVolume);
            e.seId = seId;
            e.volume = volume;

            if(isSyncSe_)
                setSEVolumeImpl(e.seId,e.volume);
            else
                EventQueue.postSNDEvent(e);
        }
    }
    private static void setSEVolumeImpl(int seId, float volume)
    {
        // The volume is stored for later plays and also applied to the latest stream when the slot
        // has a loaded sound.
        if (0<=seId && MAX_SE_NUM>seId) {
            SE se = ses_[seId];
            se.vol = volume;
            if (se.soundId != 0) {
                soundPool_.setVolume(se.streamId, se.vol, se.vol);
            }
        }
    }
    public static float getSEVolume(int seId)
    {
        float vol = 0.0f;
        // Returns 0.0 for out-of-range ids and for slots never loaded or set, because SEInf starts
        // at 0.0.
        if (0<=seId && MAX_SE_NUM>seId) {
            synchronized(AudioPlayer.class) {
                SEInf inf = seInf[seId];
                vol = inf.vol;
            }
        }
        return vol;
    }

    //***********************************************************************************************
    // internal functions for SE
    //***********************************************************************************************
    private static void prepareLoadSE()
    {
        // soundPoolLoadCnt_ counts load calls since the pool was created. Once it reaches 255,
        // every sample is unloaded, the pool is released and rebuilt by onLoadSE (which resets the
        // count), and each slot that still has a URL is loaded again. The reloads themselves raise
        // the count again, and the new listener marks the reloaded slots loaded.
        if (soundPoolLoadCnt_ >= MAX_SE_NUM-1) {
            for (int i = 0; i < MAX_SE_NUM; ++i) {
                SE se = ses_[i];
                if (se != null) {
                    if (se.soundId != 0) {
                        soundPool_.stop(se.streamId);
                        soundPool_.unload(se.soundId);
                        se.soundId = 0;
                    }
                    se.isLoaded = false;
                }
            }
            soundPool_.release();
            onLoadSE();
            soundPoolLoadCnt_ = 0;

            //load
            for (int i = 0; i < MAX_SE_NUM; ++i) {
                SE se = ses_[i];
                // Slot URLs survive the rebuild, so cached files and URL sources are reloaded.
                // Empty URLs mark unused slots and are skipped.
                if (!se.url.equals("")) {
                    int soundId = loadSoundPlayer(se.url);
                    if (soundId > 0) {
                        se.soundId = soundId;
                    }
                }
            }
        }
    }

    private static String getSECacheLocation(int seId)
    {
        // Relative path under the app's files directory, for example slot 7 becomes lmr_snd/7.se.
        return "lmr_snd/" + seId + ".se";
    }
    private static String getSECacheUrl(int seId)
    {
        return FileScheme + getSECacheLocation(seId);
    }

    private static boolean saveSECache(int seId, byte[] data)
    {
        return writeFile(getSECacheLocation(seId), data);
    }

    private static void removeSECache(int seId)
    {
        removeFile(getSECacheLocation(seId));
    }

    private static void onLoadSE()
    {
        // Up to MAX_SE_POOL_NUM streams play at once, on the music stream. The load listener maps
        // the finished sound id back to its slot and sets isLoaded, which ends the wait loop in
        // loadSE.
        soundPool_ = new SoundPool(MAX_SE_POOL_NUM, AudioManager.STREAM_MUSIC, 0);
        soundPool_.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
                int id = findSE(soundId);
                if (0<=id && MAX_SE_NUM>id) {
                    SE se = ses_[id];
                    se.isLoaded = true;
                }
            }
        });
        soundPoolLoadCnt_ = 0;

    }
    private static void onUnloadSE()
    {
        // Every slot is unloaded, deleting the SE cache files, before the pool itself is released.
        for (int i = 0; i < MAX_SE_NUM; ++i) {
            unloadSEImpl(i);
        }

        soundPool_.setOnLoadCompleteListener(null);
        soundPool_.release();
        soundPool_ = null;
        soundPoolLoadCnt_ = 0;
    }
    private static void onResumeSE()
    {

    }
    private static void onSuspendSE()
    {
        // Suspending stops every tracked SE stream, and onResumeSE does nothing, so effects do not
        // continue after a resume.
        for (int i = 0; i < MAX_SE_NUM; ++i) {
            stopSEImpl(i);
        }

    }

    /**
     * Parallel arrays indexed by slot: seInf answers caller queries and ses_ holds the pool
     * handles. Both are filled in the static block.
     */
    private static final SEInf seInf[] = new SEInf[MAX_SE_NUM];
    private static final SE ses_[] = new SE[MAX_SE_NUM];
    static
    {
        for (int i = 0; i < MAX_SE_NUM; i++) {
            seInf[i] = new SEInf();
        }
        for (int i = 0; i < MAX_SE_NUM; i++) {
            ses_[i] = new SE();
        }
    }
    private static final class SE
    {
        /**
         * soundId is the pool's sample handle (0 when none is loaded), and streamId is the stream
         * started by the latest play.
         */
        int soundId = 0;
        int streamId = 0;
        String url = "";
        float vol = 1.0f;
        int loopNums = 0;
        /**
         * Written by the SoundPool load listener and polled by loadSE without a lock; volatile
         * makes the write visible to the polling thread.
         */
        volatile boolean isLoaded = false;
    }
    private static final class SEInf
    {
        /**
         * Starts at 0.0 rather than 1.0, so getSEVolume reports 0 until loadSE or setSEVolume runs
         * for the slot.
         */
        public float vol = 0.0f;

        public SEInf() {
        }
    }
    /**
     * Maximum number of SE streams the pool plays at the same time.
     */
    private static final int   MAX_SE_POOL_NUM = 16;

    private static SoundPool soundPool_;
    /**
     * Counted by the three loaders and read by prepareLoadSE to decide when to rebuild the pool.
     */
    private static int soundPoolLoadCnt_;


    //***********************************************************************************************
    // helper functions
    //***********************************************************************************************
    private static boolean isExistData(String url)
    {
        // indexOf returning 0 means the URL starts with that prefix. The rest of the URL is passed
        // on as the location.
        if (0 == url.indexOf(FileScheme)) {
            return isExistLocalFile(url.substring(FileScheme.length()));
        }
        else if (0 == url.indexOf(ResScheme)) {
            return isExistResFile(url.substring(ResScheme.length()));
        }
        else if (0 == url.indexOf(AssetScheme)) {
            return isExistAssetFile(url.substring(AssetScheme.length()));
        }

        return false;
    }
    private static MediaPlayer loadMediaPlayer(String url)
    {
        // Dispatches on the URL prefix just as isExistData does, returning null for an unknown
        // prefix.
        if (0 == url.indexOf(FileScheme)) {
            return loadMediaPlayerFromLocalFile(url.substring(FileScheme.length()));
        }
        else if (0 == url.indexOf(ResScheme)) {
            return loadMediaPlayerFromResFile(url.substring(ResScheme.length()));
        }
        else if (0 == url.indexOf(AssetScheme)) {
            return loadMediaPlayerFromAssetFile(url.substring(AssetScheme.length()));
        }

        return null;
    }
    private static int loadSoundPlayer(String url)
    {
        // Returns 0 for an unknown prefix, the same value the loaders use for failure.
        if (0 == url.indexOf(FileScheme)) {
            return loadSoundFromLocalFile(url.substring(FileScheme.length()));
        }
        else if (0 == url.indexOf(ResScheme)) {
            return loadSoundFromResFile(url.substring(ResScheme.length()));
        }
        else if (0 == url.indexOf(AssetScheme)) {
            return loadSoundFromAssetFile(url.substring(AssetScheme.length()));
        }

        return 0;
    }

    private static boolean isExistLocalFile(String location)
    {
        Activity activity = Utils.getActivity();
        // The location is resolved relative to the app's files directory, where writeFile stores
        // the caches.
        File file = new File(activity.getFilesDir(), location);
        return file.exists();
    }
    private static MediaPlayer loadMediaPlayerFromLocalFile(String location)
    {
        MediaPlayer mp = null;
        FileInputStream is = null;

        Activity activity = Utils.getActivity();
        try {
            String fullPath = activity.getFilesDir() + "/" + location;
            is = new FileInputStream(fullPath);
            mp = new MediaPlayer();
            mp.setDataSource(is.getFD());
            mp.prepare();
        }
        catch(Throwable e){
            try{
                // Releases a partly built player. If the failure came before the player existed,
                // mp is null, the release throws and the throwable is swallowed.
                mp.release();
            }catch(Throwable e2){}
            mp = null;
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable e) {
                }
            }
        }
        return mp;
    }
    private static int loadSoundFromLocalFile(String location)
    {
        int soundId = 0;
        FileInputStream is = null;

        Activity activity = Utils.getActivity();
        try {
            String fullPath = activity.getFilesDir() + "/" + location;
            is = new FileInputStream(fullPath);
            // Counted before the pool load, so a load the pool rejects still counts toward the
            // rebuild threshold. A file that fails to open is not counted.
            ++soundPoolLoadCnt_;
            // Loads the whole file, from offset 0 for available() bytes, at priority 1; a
            // throwable leaves soundId at 0.
            soundId = soundPool_.load(is.getFD(), 0, is.available(), 1);
        }
        catch(Throwable e){
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable e) {
                }
            }
        }
        return soundId;
    }

    private static boolean isExistResFile(String location)
    {
        Activity activity = Utils.getActivity();

        int rid = 0;
        {
            // Raw resources are looked up without their extension, so "bgm/title.ogg" would be
            // looked up as "bgm/title".
            int extpos = location.lastIndexOf('.');
            if (0 <= extpos) {
                location = location.substring(0, extpos);
            }

            rid =
                activity.getResources().getIdentifier(
                    location,
                    "raw",
                    activity.getPackageName()
                );
        }

        // getIdentifier returns 0 when no raw resource with that name exists in the app package.
        return (rid != 0);
    }
    private static MediaPlayer loadMediaPlayerFromResFile(String location)
    {
        Activity activity = Utils.getActivity();

        int rid = 0;
        {
            int extpos = location.lastIndexOf('.');
            if (0 <= extpos) {
                location = location.substring(0, extpos);
            }

            rid =
                activity.getResources().getIdentifier(
                    location,
                    "raw",
                    activity.getPackageName()
                );
        }

        MediaPlayer mp = null;
        try {
            // MediaPlayer.create returns an already prepared player, or null when it fails.
            mp = MediaPlayer.create(activity, rid);
        }
        catch(Throwable e){
            try{
                mp.release();
            }catch(Throwable e2){}
            mp =null;
        }
        return mp;
    }
    private static int loadSoundFromResFile(String location)
    {
        Activity activity = Utils.getActivity();

        int rid = 0;
        {
            int extpos = location.lastIndexOf('.');
            if (0 <= extpos) {
                location = location.substring(0, extpos);
            }

            rid =
                activity.getResources().getIdentifier(
                    location,
                    "raw",
                    activity.getPackageName()
                );
        }

        // Always counted, even when the resource id is 0.
        ++soundPoolLoadCnt_;
        return soundPool_.load(activity, rid, 1);
    }

    private static boolean isExistAssetFile(String location)
    {
        long fileLength = -1;

        AssetFileDescriptor afd = null;
        Activity activity = Utils.getActivity();
        try {
            // Existence means openFd succeeds and reports a positive length. openFd only works for
            // assets stored uncompressed, so compressed assets count as missing.
            afd = activity.getAssets().openFd(location);
            fileLength = afd.getLength();
        }
        catch(Throwable e){
        }
        finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (Throwable e) {
                }
            }
        }

        return (fileLength>0);
    }
    private static MediaPlayer loadMediaPlayerFromAssetFile(String content)
    {
        MediaPlayer mp = null;
        AssetFileDescriptor afd = null;

        Activity activity = Utils.getActivity();
        try {
            afd = activity.getAssets().openFd(content);
            mp = new MediaPlayer();
            // An asset is a slice of the package file, so both its start offset and its length are
            // passed.
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mp.prepare();
        }
        catch(Throwable e){
            try{
                mp.release();
            }catch(Throwable e2){}
            mp = null;
        }
        finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (Throwable e) {
                }
            }
        }
        return mp;
    }
    private static int loadSoundFromAssetFile(String content)
    {
        int soundId = 0;
        AssetFileDescriptor afd = null;

        Activity activity = Utils.getActivity();
        try {
            afd = activity.getAssets().openFd(content);
            // Counted only after openFd succeeds, just before handing the descriptor to the pool.
            ++soundPoolLoadCnt_;
            soundId = soundPool_.load(afd, 1);
        }
        catch(Throwable e){
        }
        finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (Throwable e) {
                }
            }
        }
        return soundId;
    }


    private static boolean writeFile(String location, byte[] data)
    {
        Activity activity = Utils.getActivity();

        FileOutputStream fos = null;
        try {
            // Creates the parent folder (lmr_snd) when it is missing, then overwrites the whole
            // file. Any throwable makes the method return false.
            String path = activity.getFilesDir() + "/" + location;

            File file = new File(path);
            File dir = file.getParentFile();
            if (!dir.exists()) {
                // The result of mkdirs is not checked. If the folder cannot be made, opening the
                // stream throws and the method returns false.
                dir.mkdirs();
            }

            fos = new FileOutputStream(path);
            fos.write(data);
        }
        catch(Throwable e){
            return false;
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable e) {
                }
            }
        }
        return true;
    }
    private static void removeFile(String location)
    {
        Activity activity = Utils.getActivity();
        try {
            File file = new File(activity.getFilesDir(), location);
            // A missing file or a failed delete is ignored.
            file.delete();
        }
        catch(Throwable e){
        }
    }


    public static void update(long timeoutMs)
    {
        long endTm = 0;
        // A positive timeout sets a deadline; zero or a negative value processes everything
        // queued.
        if (timeoutMs>0) {
            endTm = System.currentTimeMillis()  + timeoutMs;
        }

        Queue<UIEvent> tmp = EventQueue.receiveSNDEvent();
        // q_ keeps events left over from an earlier timed-out call ahead of the newly received
        // ones, so requests always run in posting order.
        q_.addAll(tmp);
        tmp.clear();
        while (!q_.isEmpty()) {
            // The event is peeked first and removed only after it has been dispatched. A type that
            // matches none of the branches is simply dropped.
            UIEvent e = q_.element();
            if (e.type==UIEvent.TypeLoadBGM1) {
                loadBGMImpl(e.bgmId,e.data);
            }
            else if (e.type==UIEvent.TypeLoadBGM2) {
                loadBGMImpl(e.bgmId,e.url);
            }
            else if (e.type==UIEvent.TypeUnloadBGM) {
                unloadBGMImpl(e.bgmId);
            }
            else if (e.type==UIEvent.TypePlayBGM) {
                playBGMImpl(e.bgmId,e.loopNum,e.loopBeginSec);
            }
            else if (e.type==UIEvent.TypeStopBGM) {
                stopBGMImpl(e.bgmId);
            }
            else if (e.type==UIEvent.TypeSetBGMVolume) {
                setBGMVolumeImpl(e.bgmId,e.volume);
            }
            else if (e.type==UIEvent.TypeLoadSE1) {
                loadSEImpl(e.seId,e.data);
            }
            else if (e.type==UIEvent.TypeLoadSE2) {
                loadSEImpl(e.seId,e.url);
            }
            else if (e.type==UIEvent.TypeUnloadSE) {
                unloadSEImpl(e.seId);
            }
            else if (e.type==UIEvent.TypePlaySE) {
                playSEImpl(e.seId,e.loopNum);
            }
            else if (e.type==UIEvent.TypeStopSE) {
                stopSEImpl(e.seId);
            }
            else if (e.type==UIEvent.TypeSetSEVolume) {
                setSEVolumeImpl(e.seId,e.volume);
            }

            q_.poll();
            // The deadline is checked after each event, so at least one event always runs.
            // Example: with timeoutMs 5, processing stops after the first event that ends more
            // than 5 ms after the start, and the rest wait for the next update().
            if (endTm > 0 && System.currentTimeMillis() > endTm) {
                break;
            }
        }
    }
    /**
     * Holds received events that have not yet been processed. Only update, onLoad and onUnload
     * touch it, and none of them takes a lock.
     */
    private static final Queue<UIEvent> q_ = new LinkedList<UIEvent>();

    //***********************************************************************************************
    // sound callbacks
    //***********************************************************************************************
    public static native void onResumeNDK();
    /**
     * Declared native, so the bodies live in a loaded native library. onResume and onSuspend call
     * these after handling BGM and SE.
     */
    public static native void onSuspendNDK();
}
