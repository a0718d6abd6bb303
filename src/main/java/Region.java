/**
 * A seat at a table: its occupant's cell and up to four hands (one plus splits).
 */
final class Region {
    /**
     * Room for the first hand plus up to three splits. All four are made once and reused;
     * handCount says how many are in play.
     */
    public Note[] notes = new Note[4];
    /** The occupant's cell: 0 empty, 1..40 a computer player, 45 the human. */
    public byte occupant;
    /** 1 = the seat is kept for computer players. */
    public byte blocked;
    /** 1 while a computer player is taking or leaving the seat. */
    public byte moving;
    /** Non-zero lights an empty seat's bet circle. */
    public byte highlight;
    /** Hands in play: 1 plus one per split. */
    public byte handCount;
    /** Insurance stake. */
    public Bound insurance = new Bound();

    Region() {
        for (int i = 0; i < 4; i++)
            notes[i] = new Note();
    }

    public final int noteCount() {
        // This is the number of hands in play, not the array length of 4.
        return handCount;
    }
}
