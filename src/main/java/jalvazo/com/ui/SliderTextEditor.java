/*
 * Adds typed entry to a Slider. startTextEditor hooks key and mouse handlers on the slider, and
 * each handler calls showEditor with a starting text. showEditor shows a TextField in an
 * auto-hiding Popup at the slider's lower left corner on screen. On Enter the text goes through
 * Calculator.expr; a NumberFormatException from it turns the text red and leaves the popup open.
 */
package jalvazo.com.ui;

import jalvazo.com.math.Calculator;
import jalvazo.com.str.SmartFromatter;

import javafx.geometry.Bounds;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;

// lets the user type the value of a slider: typing a number on the focused slider, or double-clicking it,
// opens a text field below it; Enter sets the value (kept in the slider's range), Escape closes.
public class SliderTextEditor {

    /**
     * The characters that open the editor; the typed one becomes the starting text, so typing "5"
     * opens a field that holds "5".
     */
    private static final String NUMBER_CHARS = "0123456789.-+";

    private Slider slider;

    private boolean integer;

    public SliderTextEditor(Slider slider, boolean integer) {
        if (slider == null) {
            throw new IllegalArgumentException("slider is null.");
        }

        this.slider = slider;
        this.integer = integer;
    }

    /**
     * Call this once per slider, because each call adds another pair of handlers.
     */
    public void startTextEditor() {
        this.slider.addEventHandler(KeyEvent.KEY_TYPED, event -> {
            String text = event.getCharacter();
            if (text != null && text.length() == 1 && NUMBER_CHARS.contains(text)) {
                // The event is consumed so that it goes no further once it has opened the editor.
                event.consume();
                this.showEditor(text);
            }
        });

        this.slider.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getClickCount() == 2) {
                this.showEditor(this.formatValue(this.slider.getValue()));
            }
        });
    }

    private String formatValue(double value) {
        // Integer sliders show a rounded whole number, so 2.6 is shown as "3"; others use
        // SmartFromatter.
        return this.integer ? Long.toString(Math.round(value)) : SmartFromatter.formatDouble(value);
    }

    private void showEditor(String text) {
        Bounds bounds = this.slider.localToScreen(this.slider.getBoundsInLocal());
        // localToScreen gives null when the slider is not in a showing window; then no editor is
        // shown.
        if (bounds == null) {
            return;
        }

        TextField field = new TextField(text);
        // The field is at least 80 wide, or half the slider's width if that is larger.
        field.setPrefWidth(Math.max(80.0, bounds.getWidth() / 2.0));
        Popup popup = new Popup();
        popup.setAutoHide(true);
        popup.getContent().add(field);

        field.setOnAction(event -> {
            try {
                double value = Calculator.expr(field.getText());
                // The value is clamped to the slider's range: on a slider from 0 to 10, "12" sets
                // 10 and "-3" sets 0.
                value = Math.min(Math.max(this.slider.getMin(), value), this.slider.getMax());
                this.slider.setValue(this.integer ? Math.round(value) : value);
                popup.hide();
            } catch (NumberFormatException e) {
                field.setStyle("-fx-text-fill: red");
            }
        });

        field.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                event.consume();
                popup.hide();
            }
        });

        popup.show(this.slider, bounds.getMinX(), bounds.getMaxY());
        // Putting the caret after the starting text lets typing go on from it.
        field.end();
        field.requestFocus();
    }
}
