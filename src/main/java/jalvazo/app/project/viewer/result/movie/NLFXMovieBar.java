/*
 * Loads the movie bar from NLFXMovieBar.fxml with an NLFXMovieBarController tied to the given
 * movie controller. The loaded node is pinned to the bottom centre when its parent is a StackPane.
 * The controller is set before load so that the FXML fields and initialize go to it.
 */
package jalvazo.app.project.viewer.result.movie;

import jalvazo.app.project.NLFXProjectController;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

// the bar at the bottom of a movie (first, previous, next, last, a slider)
public class NLFXMovieBar {

    private NLFXMovieBarController controller;

    private Node node;

    public NLFXMovieBar(NLFXProjectController projectController, NLFXMovieViewerController<?> movieController) throws IOException {
        this.controller = new NLFXMovieBarController(movieController);

        FXMLLoader loader = new FXMLLoader(NLFXMovieBar.class.getResource("NLFXMovieBar.fxml"));
        loader.setController(this.controller);
        this.node = loader.load();
        StackPane.setAlignment(this.node, Pos.BOTTOM_CENTER);
    }

    public NLFXMovieBarController getController() {
        return this.controller;
    }

    public Node getNode() {
        return this.node;
    }
}
