/*
 * Connects the FXML buttons and slider of a movie bar to a movie viewer controller. The four
 * buttons call its first, previous, next and last methods, and the slider passes its value as a
 * rate in [0, 1] to showGeometry. setSliderValue, the two disable methods and setCondition are
 * public so the bar can be updated from outside.
 */
package jalvazo.app.project.viewer.result.movie;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;

// the buttons and slider of a movie bar, stepping the movie through its geometries
public class NLFXMovieBarController implements Initializable {

    @FXML
    private Button firstButton;

    @FXML
    private Button previousButton;

    @FXML
    private Button nextButton;

    @FXML
    private Button lastButton;

    @FXML
    private Slider slider;

    @FXML
    private Label conditionLabel;

    private NLFXMovieViewerController<?> movieController;

    // true while the slider is moved by the movie (not by the user)
    private boolean sliderSetting;

    public NLFXMovieBarController(NLFXMovieViewerController<?> movieController) {
        if (movieController == null) {
            throw new IllegalArgumentException("movieController is null.");
        }

        this.movieController = movieController;
        this.sliderSetting = false;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.firstButton.setOnAction(event -> this.movieController.showFirstGeometry());
        this.previousButton.setOnAction(event -> this.movieController.showPreviousGeometry());
        this.nextButton.setOnAction(event -> this.movieController.showNextGeometry());
        this.lastButton.setOnAction(event -> this.movieController.showLastGeometry());
        // The slider holds a rate between 0 and 1, not a geometry index.
        this.slider.setMin(0.0);
        this.slider.setMax(1.0);
        this.slider.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (!this.sliderSetting && newValue != null) {
                this.movieController.showGeometry(newValue.doubleValue());
            }
        });
    }

    /**
     * Disables or enables first and previous together.
     */
    public void disablePreviousButtons(boolean disable) {
        this.firstButton.setDisable(disable);
        this.previousButton.setDisable(disable);
    }

    /**
     * Disables or enables next and last together.
     */
    public void disableNextButtons(boolean disable) {
        this.nextButton.setDisable(disable);
        this.lastButton.setDisable(disable);
    }

    public void setSliderValue(double rate) {
        this.sliderSetting = true;
        // The flag is raised before setValue because the listener fires during that call.
        this.slider.setValue(rate);
        this.sliderSetting = false;
    }

    // the number of atoms, and whether atoms and bonds are drawn in full (they are not for large geometries)
    public void setCondition(int numAtoms, boolean atomsResolving, boolean bondsResolving) {
        // For example, 1200 atoms drawn in full without bonds gives "1200 atoms, no bonds".
        this.conditionLabel.setText(numAtoms + " atoms" + (atomsResolving ? "" : ", atoms reduced") + (bondsResolving ? "" : ", no bonds"));
    }
}
