package jalvazo.input.qe.card;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// a card of an input: its header line ("NAME {option}") and the lines below it
public abstract class QECard {

    private List<QECardListener> listeners;

    protected QECard() {
        this.listeners = new ArrayList<>();
    }

    public synchronized void addListener(QECardListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    protected void fireCardChanged(int eventType, int index) {
        QECardListener[] array = null;
        synchronized (this) {
            array = this.listeners.toArray(new QECardListener[0]);
        }
        QECardEvent event = new QECardEvent(eventType, index);
        for (QECardListener listener : array) {
            listener.onCardChanged(event);
        }
    }

    // the card of an input text (option: the word after the name, or empty); IOException if malformed
    public abstract void read(String option, List<String> lines) throws IOException;

    // the card as written in an input, header line first
    @Override
    public abstract String toString();

    protected static double parseReal(String text, String what) throws IOException {
        try {
            return Double.parseDouble(text.replace('d', 'e').replace('D', 'e'));
        } catch (NumberFormatException e) {
            throw new IOException(what + ": a number expected: " + text);
        }
    }

    protected static int parseInteger(String text, String what) throws IOException {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IOException(what + ": an integer expected: " + text);
        }
    }
}
