package jalvazo.input.qe.card;

// a change of a card: the whole card, or one entry (its index)
public class QECardEvent {

    public static final int EVENT_TYPE_CARD_CHANGED = 0;

    public static final int EVENT_TYPE_ENTRY_REMOVED = 1;

    public static final int EVENT_TYPE_ENTRY_ADDED = 2;

    public static final int EVENT_TYPE_ENTRY_CHANGED = 3;

    private int eventType;

    private int index;

    public QECardEvent(int eventType, int index) {
        this.eventType = eventType;
        this.index = index;
    }

    public int getEventType() {
        return this.eventType;
    }

    // the entry of the event, -1 for the whole card
    public int getIndex() {
        return this.index;
    }
}
