/*
 * Holds one namelist's values in insertion order, under keys that ignore case and whitespace. It
 * notifies listeners registered per key when a value is set to a different literal or removed.
 * Each change updates the map under the lock and then notifies outside it from a snapshot of the
 * listeners, so a listener may call back into the namelist. toString writes the namelist in input
 * form.
 */
package jalvazo.input.qe.namelist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// a namelist "&NAME ... /": values by name (case-insensitive), with listeners per value name
public class QENamelist {

    private String name;

    /**
     * Keyed by toKey of the value name. LinkedHashMap keeps first-insertion order for toString,
     * and replacing a key keeps its place.
     */
    private Map<String, QEValue> values;

    /**
     * Also keyed by toKey, so listeners can be registered before the value exists.
     */
    private Map<String, List<QEValueListener>> listeners;

    public QENamelist(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("name is empty.");
        }

        // The name is stored trimmed and in upper case, e.g. " control " becomes CONTROL, as
        // toString writes it after &.
        this.name = name.trim().toUpperCase(Locale.ROOT);
        this.values = new LinkedHashMap<>();
        this.listeners = new HashMap<>();
    }

    private static String toKey(String name) {
        // Removes all whitespace and lowers case, so " eCut Wfc " and ecutwfc share the key
        // ecutwfc. null maps to the empty key.
        return name == null ? "" : name.trim().replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
    }

    public String getName() {
        return this.name;
    }

    public synchronized QEValue getValue(String name) {
        return this.values.get(toKey(name));
    }

    public synchronized List<QEValue> listValues() {
        return new ArrayList<>(this.values.values());
    }

    // sets (or replaces) the value of its name; listeners of the name are told if it changed
    public void setValue(QEValue value) {
        if (value == null) {
            return;
        }

        String key = toKey(value.getName());
        synchronized (this) {
            QEValue oldValue = this.values.get(key);
            // A value whose "name = literal" text equals the old one's is not stored and fires
            // nothing, so setting the same value again keeps listeners quiet.
            if (oldValue != null && oldValue.toString().equals(value.toString())) {
                return;
            }
            this.values.put(key, value);
        }
        // Fired outside the lock, and listeners receive the new value.
        this.fireValueChanged(key, value);
    }

    public void removeValue(String name) {
        String key = toKey(name);
        synchronized (this) {
            // Removing an absent name fires nothing.
            if (this.values.remove(key) == null) {
                return;
            }
        }
        // Listeners get null to mean removal.
        this.fireValueChanged(key, null);
    }

    public void removeValue(QEValue value) {
        if (value != null) {
            this.removeValue(value.getName());
        }
    }

    public synchronized void addListener(String name, QEValueListener listener) {
        if (listener != null) {
            this.listeners.computeIfAbsent(toKey(name), key -> new ArrayList<>()).add(listener);
        }
    }

    public synchronized void removeListener(String name, QEValueListener listener) {
        List<QEValueListener> list = this.listeners.get(toKey(name));
        if (list != null) {
            list.remove(listener);
        }
    }

    private void fireValueChanged(String key, QEValue value) {
        QEValueListener[] array = null;
        synchronized (this) {
            List<QEValueListener> list = this.listeners.get(key);
            // Copied under the lock, so listeners added or removed during notification do not
            // affect this round.
            array = list == null ? new QEValueListener[0] : list.toArray(new QEValueListener[0]);
        }
        for (QEValueListener listener : array) {
            listener.onValueChanged(value);
        }
    }

    // the values of the other namelist replace these (listeners are told of each change)
    public void copyValuesFrom(QENamelist namelist) {
        if (namelist == null || namelist == this) {
            return;
        }

        // A snapshot of the source's values is taken before any change is made here.
        List<QEValue> newValues = namelist.listValues();
        // Names missing from the source are removed, then every source value is set. setValue
        // fires only for actual changes.
        for (QEValue value : this.listValues()) {
            if (namelist.getValue(value.getName()) == null) {
                this.removeValue(value.getName());
            }
        }
        for (QEValue value : newValues) {
            this.setValue(value);
        }
    }

    @Override
    public synchronized String toString() {
        StringBuilder builder = new StringBuilder("&").append(this.name).append("\n");
        for (QEValue value : this.values.values()) {
            builder.append("    ").append(value).append("\n");
        }
        return builder.append("/").append("\n").toString();
    }
}
