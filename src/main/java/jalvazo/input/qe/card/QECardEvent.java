package jalvazo.input.qe.card;

// a change of a card: the whole card, or one entry (its index)
public class QECardEvent {

    public static final int EVENT_TYPE_CARD_CHANGED = 0;

    public static final int EVENT_TYPE_ENTRY_REMOVED = 1;

    public static final int EVENT_TYPE_ENTRY_ADDED = 2;

    public static final int EVENT_TYPE_ENTRY_CHANGED = 3;

    private QECard card;

    private int eventType;

    private int index;

    public QECardEvent(QECard card, int eventType, int index) {
        if (card == null) {
            throw new IllegalArgumentException("card is null.");
        }

        this.card = card;
        this.eventType = eventType;
        this.index = index;
    }

    public QECard getCard() {
        return this.card;
    }

    public int getEventType() {
        return this.eventType;
    }

    // the entry of the event, -1 for the whole card
    public int getIndex() {
        return this.index;
    }
}
