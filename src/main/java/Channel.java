/**
 * A blackjack table: three seats, the dealer's hand, the shoe and the table's rules; tick runs
 * its rounds. The static side holds the game clock, the start-up of the MIDlet and the lock
 * guard.
 */
final class Channel {
    private GameCanvas2 game;

    public Region[] regions = new Region[3];
    public Note spareNote = new Note();
    public CardDeck deck = new CardDeck();
    public PlayerStats stats = new PlayerStats();

    /** 1 = the human plays at this table. */
    public byte active;
    /** 1 = the human joins this table by itself (modes 1, 2, 4). */
    public byte joined;
    /** Non-zero while a round with the human runs here. */
    public byte busy;
    /** Round state: 7..10 betting, 24..32 playing. */
    public byte state;
    public byte focusSeat = -1;
    public byte focusRow = -1;
    public byte hoverSeat = -1;
    public byte hoverRow;
    public int messageId;
    /** Hands dealt at this table. */
    public byte count;
    /** The dealer's cell. */
    public byte tag;
    public int historyCount;
    public int[] history = new int[64];
    public int position;
    public byte selection;
    public int timer;
    /** Seat whose turn it is, hand of that seat, step within the state, pending question. */
    public byte side;
    public byte order;
    public byte group;
    public byte kind;
    public int[] values = new int[3];
    public int[] targets = new int[3];

    public Channel() {
        for (int i = 0; i < 3; i++)
            regions[i] = new Region();
    }

    public Channel(GameCanvas2 game) {
        this.game = game;
    }

    /** Starts the MIDlet: allocation first, then the display and the first menu. */
    public final void _e() {
        game._a_a();
        game._b_b();
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /** Nothing in the game locks the tables, so this reports no lock. */
    public static boolean isLocked() {
        return false;
    }

    public final void setGame(GameCanvas2 game) {
        this.game = game;
        deck.setGame(game);
    }

    public final void reset() {
    }

    public final void tick(GameController controller, long elapsed, int index) {
    }
}
