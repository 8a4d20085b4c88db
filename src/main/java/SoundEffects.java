/*
 * Plays one of eight fixed tone sequences chosen by a style code. Each byte array becomes a Nokia
 * Sound in tone format once, when the class is initialised, and playSound stops all eight before
 * starting the chosen one, so at most one of them sounds at a time.
 */
import com.nokia.mid.sound.Sound;

public class SoundEffects
{
    /**
     * Tone-format data for the Sound objects below; the arrays are read when the class
     * initialises, since the sounds are built in static initialisers.
     */
    static byte[] clickData = {2, 74, 58, 64, 4, 0, 7, 28, -126, -44, 0};
    static byte[] swooshData = {2, 74, 58, 64, 4, 0, 11, 28, 70, 4, 32, -126, -80, 0};
    static byte[] longChimeData = {2, 74, 58, 64, 4, 0, 7, 28, -125, 20, 0};
    static byte[] introData = {
        2, 74, 58, 64, 4, 1, -1, 28, -125, 8, 73, 22, -88, -60, 18, 109, -118, 34, -60, -109,
        98, -120, -79, 36, 88, -94, 44, 73, 102, 40, -61, 16, 97, 9, 34, -43, 24, -126, 77, -79,
        68, 88, -125, 108, 73, -74, 32, -61, 18, 89, -120, 44, -60, -106, 98, 12, 33, 36, 90, -93,
        16, 73, -74, 40, -117, 18, 77, -118, 34, -60, -111, 98, -120, -79, 37, -104, -93, 12, 65, -124,
        36, -117, 84, 98, 9, 54, -59, 17, 98, 13, -79, 38, -40, -125, 12, 73, 102, 32, -77, 18,
        89, -120, 48, -124, -111, 106, -116, 65, 38, -40, -94, 44, 73, 54, 40, -117, 18, 69, -118, 34,
        -60, -106, 98, -116, 49, 6, 16, -110, 45, 81, -120, 36, -37, 20, 69, -120, 54, -60, -101, 98,
        12, 49, 37, -104, -126, -52, 73, 102, 32, -62, 18, 69, -86, 49, 4, -101, 98, -120, -79, 36,
        -40, -94, 44, 73, 22, 40, -117, 18, 89, -118, 48, -60, 24, 66, 72, -75, 70, 32, -109, 108,
        81, 22, 32, -37, 18, 109, -120, 48, -60, -106, 98, 11, 49, 37, -104, -125, 72, 73, 54, -88,
        -44, 8, -80, -101, 18, 85, -118, 38, -60, -109, 98, -119, -79, 38, 24, -93, 76, 65, -92, 36,
        -117, 84, 106, 4, -40, 69, -119, 34, -59, 17, 98, 13, 49, 38, -104, -125, 12, 73, -58, 32,
        -46, 18, 77, -86, 53, 2, 44, 38, -60, -107, 98, -119, -79, 36, -40, -94, 108, 73, -122, 40,
        -45, 16, 105, 9, 34, -43, 26, -127, 54, 17, 98, 72, -79, 68, 88, -125, 76, 73, -90, 32,
        -61, 0, 0
    };
    static byte[] buzzData = {2, 74, 58, 64, 4, 0, 11, 28, -126, -80, 47, 2, -84, 0};
    static byte[] chimeData = {2, 74, 58, 64, 4, 0, 21, 28, -126, -47, 73, 24, -96, -76, 82, 70, 37, -102, 0};
    static byte[] tapData = {2, 74, 58, 64, 4, 0, 19, 28, 90, 37, 98, -125, 113, 73, 88, -96, -45, 64, 0};
    static byte[] endData = {2, 74, 58, 64, 4, 0, 27, 28, -125, 112, 73, 24, 20, -127, 104, 32, -36, 18, 70, 5, 32, 90, 0, 0};
    /**
     * Built once at class load and reused by every playSound call.
     */
    static Sound clickSound = new Sound(clickData, Sound.FORMAT_TONE);
    static Sound swooshSound = new Sound(swooshData, Sound.FORMAT_TONE);
    static Sound introSound = new Sound(introData, Sound.FORMAT_TONE);
    static Sound longChimeSound = new Sound(longChimeData, Sound.FORMAT_TONE);
    static Sound buzzSound = new Sound(buzzData, Sound.FORMAT_TONE);
    static Sound chimeSound = new Sound(chimeData, Sound.FORMAT_TONE);
    static Sound tapSound = new Sound(tapData, Sound.FORMAT_TONE);
    static Sound endSound = new Sound(endData, Sound.FORMAT_TONE);

    /**
     * Style codes 1 to 8 map to click, swoosh, intro, long chime, buzz, chime, end and tap, as
     * named by the fields; any other code only stops whatever was playing.
     */
    public static void playSound(int style)
    {
        // Stopping every sound first keeps a new one from overlapping a looping or unfinished one.
        longChimeSound.stop();
        clickSound.stop();
        swooshSound.stop();
        introSound.stop();
        buzzSound.stop();
        chimeSound.stop();
        endSound.stop();
        tapSound.stop();
        if (style == 1)
        {
            clickSound.play(1);
        }
        else
        {
            if (style == 2)
            {
                swooshSound.play(1);
            }
            if (style == 3)
            {
                // In the Nokia Sound API play(0) loops until stopped, so intro here and chime for
                // style 6 keep playing until the next playSound call stops them.
                introSound.play(0);
            }
            if (style == 4)
            {
                longChimeSound.play(1);
            }
            if (style == 5)
            {
                buzzSound.play(1);
            }
            if (style == 6)
            {
                chimeSound.play(0);
            }
            if (style == 7)
            {
                endSound.play(1);
            }
            if (style == 8)
            {
                tapSound.play(1);
            }
        }
    }
}
