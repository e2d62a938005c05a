/**
 * Static factory methods, each returning a new instance: a GameScreen2 typed as CommandHost, a
 * SoundPlayer, or a HighScoreScreen.
 */
public final class GameFactory {
    public static CommandHost createScreenManager()
    {
        return new GameScreen2();
    }

    public static SoundPlayer createSoundPlayer()
    {
        return new SoundPlayer();
    }

    public static HighScoreScreen createHighScoreScreen()
    {
        return new HighScoreScreen();
    }

}
