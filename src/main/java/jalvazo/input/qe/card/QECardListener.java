/*
 * Callback for a card's changes, called with each QECardEvent the card fires.
 */
package jalvazo.input.qe.card;

@FunctionalInterface
public interface QECardListener {

    void onCardChanged(QECardEvent event);
}
