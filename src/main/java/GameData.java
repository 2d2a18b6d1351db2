/**
 * Per-player counters, tied to the Car passed at construction.
 */
public class GameData {
    public int hits;
    public int misses;
    public int best;
    public int lives;
    public int coins;
    public int kills;

    private final Car owner;

    public GameData(Car player) {
        owner = player;
    }
}
