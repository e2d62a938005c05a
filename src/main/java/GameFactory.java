public final class GameFactory {
    public static CommandHost createScreenManager()
    {
        // Each call returns a new instance; nothing is cached.
        return new GameScreen2();
    }

    public static SoundPlayer createTextBuilder()
    {
        return new SoundPlayer();
    }

    public static HighScoreScreen createMenuScreen()
    {
        return new HighScoreScreen();
    }

}
