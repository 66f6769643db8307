/*
 * Plays one of seven bundled MIDI tracks through one shared static Player, with looping, mute,
 * volume and an on/off switch. The public calls play, requestStop and setVolume only store a
 * request in static flags and set a countdown. tick counts that down and, when it reaches zero,
 * runs one matching private action. Each action that changes tracks closes the old player first,
 * so at most one player is held at a time. setOption with a non-positive delay skips the countdown
 * and applies the switch at once.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    /**
     * Indexed by the value passed to play; each path pairs with the MIME type at the same index in
     * MIDI_TYPE, so both arrays must keep the same length and order.
     */
    private static String[] MIDI_NAME = { // 音乐文件列表
    		"/music01.mid", 
    		"/music02.mid", 
    		"/music03.mid",
            "/music04.mid", 
            "/music05.mid", 
            "/music06.mid", 
            "/music07.mid" };

    private static String[] MIDI_TYPE = { // 音乐类型列表
    		"audio/midi", 
    		"audio/midi",
    		"audio/midi", 
    		"audio/midi",
            "audio/midi",
            "audio/midi", 
            "audio/midi" 
            };

    private static Player player = null; // 音乐播放器
    /**
     * -1 means no track is selected; startTrack does nothing while this is negative, and stopTrack
     * sets it back to -1.
     */
    private static int currentMusicIndex = -1; // 音乐索引
    public static boolean sound = true; // 音乐开关
    private static boolean isRepeat = false; // 是否循环播放
    /**
     * These request flags are read by tick and all cleared together after one of them has been
     * handled.
     */
    private static boolean isPlayMusic = false; //播放标识
    private static boolean isStopMusic = false; //停止标识
    private static boolean isSetVolume = false; //设置音量标识
    private static boolean sound_set_option = false; //音乐开关标识
    /**
     * tick decrements this on each call and acts only when it falls to zero, so a value of 1 means
     * the next tick handles the pending request.
     */
    private static int playDelayCount = 0; //延迟处理的计数
    private static int volume = 100; // 音量
    private static boolean mute = false; // 静音

    /**
     * Stops, deallocates and closes in that order so the player's resources are released before it
     * is discarded; exceptions go to the caller.
     */
    private static final void closePlayer(Player player) throws Exception {
        if (player == null) {
            return;
        }

        player.stop();
        player.deallocate();
        player.close();
    }

    private static void startTrack() {
        if (currentMusicIndex < 0) {
            return;
        }

        try {
            // 关闭当前播放器
            closePlayer(player);
            // Cleared before the new player is created so that, if creation throws, the field no
            // longer points at the closed player.
            player = null;

            // 创建新播放器
            player = Manager.createPlayer(".".getClass().getResourceAsStream(MIDI_NAME[currentMusicIndex]),
                    MIDI_TYPE[currentMusicIndex]);

            // 启动音乐播放
            player.realize();

            if (isRepeat) { // 是否循环
                // A loop count of -1 repeats the track indefinitely; without it the track plays
                // once.
                player.setLoopCount(-1);
            }

            // 设置音量
            VolumeControl volumecontrol =(VolumeControl) player.getControl("VolumeControl");
            volumecontrol.setLevel(volume);

            // 预加载
            player.prefetch();

            // A muted or silent track is still loaded and prefetched, but start is never called.
            if (mute || (volume <= 0)) {
                // 静音
            } else {
                player.start();
            }

            // A volume of zero also turns the switch off, so later play calls return without
            // queuing anything until setOption turns sound back on.
            if (volume == 0) {
                sound = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 停止音乐
     */
    private static void stopTrack() {
        try {
            closePlayer(player);
            player = null;

            // Resetting the index keeps a later applyOption from restarting the stopped track.
            currentMusicIndex = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 设置音量
     */
    private static void applyVolume() {
        // Without a player the new level is only kept in volume, and startTrack applies it when
        // the next track is created.
        if (player == null) {
        } else {
            VolumeControl volumecontrol = (VolumeControl) player
                    .getControl("VolumeControl");
            volumecontrol.setLevel(volume);
        }
    }

    /**
     * 开关音乐
     */
    private static void applyOption() {
        System.out.println("sound_set_option");
        try {
            // Turning sound on restarts the selected track only when it was requested as looping;
            // a one-shot track stays silent.
            if (sound) {
                if (isRepeat) {
                    startTrack();
                }
            } else {
                closePlayer(player);
                player = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * 状态更新
     */
    public static void tick() {
        if (playDelayCount > 0) {
            System.out.println("SoundRun playDelayCount:"+playDelayCount);
            System.out.println("state:"+isStopMusic+isPlayMusic+isSetVolume+sound_set_option);
            playDelayCount--;

            // Only one request is handled per countdown, in the order stop, play, switch, volume,
            // and the rest are cleared below and lost. For example, setVolume followed by
            // requestStop before the next tick stops the music, and the new level is stored but
            // never applied to the old player.
            if (playDelayCount <= 0) { // 可以处理播放
                if (isStopMusic) { // 停止
                    stopTrack();
                } else if (isPlayMusic) // 开始播放
                {
                    startTrack();
                } else if (sound_set_option) // 音乐开关
                {
                    applyOption();
                } else if (isSetVolume) // 设置音量
                {
                    applyVolume();
                }

                isStopMusic = false;
                isPlayMusic = false;
                isSetVolume = false;
                sound_set_option = false;
            }
        }

    }

    /**
     * 播放音乐
     * 
     * @param index
     *            音乐索引
     * @param repeat
     *            是否循环播放
     * @param _mute
     *            是否静音
     */
    public static void play(int index, boolean repeat, boolean _mute) {
        // Indices outside 0 to 6 are ignored and leave the previous selection unchanged.
        if (index < 0 || index >= MIDI_NAME.length) {
            return;
        }

        // These are stored even when sound is off, so turning sound on later can restart a looping
        // request through applyOption.
        currentMusicIndex = index; // 音乐索引
        isRepeat = repeat; // 是否循环
        mute = _mute; // 是否静音

        if (sound == false) {
            return;
        }
        isPlayMusic = true;
        isStopMusic = false; // 取代尚未处理的停止请求
        // A delay of 1 makes the next tick start the track; it also replaces any longer delay set
        // earlier by setOption.
        playDelayCount = 1;
    }

    /**
     * 停止音乐
     */
    public static void requestStop() {
        isStopMusic = true;
        playDelayCount = 1;
    }

    /**
     * 设置音量
     * 
     * @param _volume
     *            音量，限制在 0 到 100 之间
     */
    public static void setVolume(int _volume) {
        System.out.println("SetVolume():"+_volume);
        // Clamps the value, so 150 becomes 100 and -5 becomes 0.
        if (_volume > 100) {
            _volume = 100;
        } else if (_volume < 0) {
            _volume = 0;
        }

        volume = _volume; // 设置音量
        isSetVolume = true;
        playDelayCount = 1;
    }

    /**
     * 设置音乐开关
     * 
     * @param _sound
     *            是否开启音乐
     * @param mDelayCount
     *            延迟处理的计数，不大于 0 时立即处理
     */
    public static void setOption(boolean _sound, int mDelayCount) {
        System.out.println("sound_set_option: sound:"+_sound+"delayCount:"+mDelayCount);
        sound = _sound;
        // A positive delay queues the switch for tick; applyOption only restarts or closes the
        // player, because sound is already updated here.
        if (mDelayCount > 0) {
            sound_set_option = true;
            playDelayCount = mDelayCount;
        } else {
            sound_set_option = false;
            applyOption();
        }
    }

    /**
     * 获取音乐开关
     * 
     * @return 音乐是否开启
     */
    public static boolean isEnabled() {
        return sound;
    }
}
