/**
 * One dust particle of the Car passed at construction: position and velocity in 8.8 fixed point,
 * the ticks left to live (negative when the slot is free) and its kind.
 */
public class GameData {
    public int x;
    public int y;
    public int velX;
    public int velY;
    public int life;
    public int kind;

    private final Car owner;

    public GameData(Car player) {
        owner = player;
    }
}
