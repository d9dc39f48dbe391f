package jalvazo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Test helper: a temporary user.home (set once, before Environments is touched) and the JavaFX toolkit.
 */
public final class TestEnv {

    private static File home = null;

    private static boolean fxStarted = false;

    private TestEnv() {
    }

    /**
     * synchronized so all callers share one folder; user.home must be set before Environments
     * first reads it.
     */
    public static synchronized File home() {
        if (home == null) {
            try {
                home = Files.createTempDirectory("jalvazo-home").toFile();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("user.home", home.getPath());
        }
        return home;
    }

    public static synchronized void startFX() {
        home();
        if (!fxStarted) {
            // keeps the toolkit running when a test closes its last window, so later tests can
            // still use it.
            Platform.setImplicitExit(false);
            // Platform.startup may run only once per JVM, hence the flag.
            Platform.startup(() -> {
            });
            fxStarted = true;
        }
    }

    public static <T> T onFX(Callable<T> callable) throws Exception {
        startFX();
        CompletableFuture<T> future = new CompletableFuture<>();
        // errors, assertion failures too, reach the caller wrapped in the ExecutionException of
        // get; never call this from the FX thread, where get would block the task it waits for
        // until the timeout.
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future.get(60, TimeUnit.SECONDS);
    }

    public static void onFX(Runnable runnable) throws Exception {
        onFX(() -> {
            runnable.run();
            return null;
        });
    }

    // the main window, shown as NLFXMain.start builds it (behind the licence check)
    public static NLFXMainController mainWindow(int width, int height) throws Exception {
        return onFX(() -> {
            FXMLLoader loader = new FXMLLoader(NLFXMain.class.getResource("NLFXMain.fxml"));
            NLFXMainController controller = new NLFXMainController();
            loader.setController(controller);
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root, width, height));
            stage.show();
            controller.setStage(stage);
            return controller;
        });
    }

    // waits up to two minutes for the condition, and fails without it
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean done = condition.getAsBoolean();
        // 600 checks 200 ms apart: two minutes.
        for (int i = 0; i < 600 && !done; i++) {
            Thread.sleep(200);
            done = condition.getAsBoolean();
        }
        assertTrue(done);
    }
}
