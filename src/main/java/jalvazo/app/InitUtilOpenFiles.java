/*
 * Passes files to the main controller for display: files named on the command line and, on macOS,
 * files sent through the desktop's open-file events. Both routes end in the private
 * showInitialFiles. That method shows the files one at a time on a background thread, pausing
 * after each.
 */
package jalvazo.app;

import jalvazo.com.env.Environments;

import java.awt.Desktop;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.io.File;
import java.util.List;

import javafx.application.Application;

public final class InitUtilOpenFiles {

    /**
     * Pause in milliseconds after each shown file, so each file is handed over 750 ms after the
     * previous one.
     */
    private static final long SLEEP_TIME_FOR_INIT_FILES = 750L;

    private InitUtilOpenFiles() {
    }

    protected static void showInitialFiles(Application application, NLFXMainController controller) {
        if (controller == null) {
            return;
        }

        Application.Parameters parameters = application == null ? null : application.getParameters();
        if (parameters != null) {
            // getRaw returns the arguments as strings, so they reach the String overload of
            // showFile.
            showInitialFiles(controller, parameters.getRaw());
        }

        if (Environments.isMac()) {
            setOpenFilesHandlerMac(controller);
        }
    }

    private static void showInitialFiles(NLFXMainController controller, List<?> files) {
        if (controller == null) {
            return;
        }

        if (files == null || files.isEmpty()) {
            return;
        }

        Thread thread = new Thread(() -> {
            for (Object file : files) {
                if (file == null) {
                    continue;
                }

                // File entries come from desktop events and String entries from arguments; entries
                // of any other type are skipped without a pause.
                if (file instanceof File) {
                    controller.showFile((File) file);
                } else if (file instanceof String) {
                    controller.showFile((String) file);
                } else {
                    continue;
                }

                try {
                    Thread.sleep(SLEEP_TIME_FOR_INIT_FILES);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    private static void setOpenFilesHandlerMac(NLFXMainController controller) {
        if (controller == null) {
            return;
        }

        Desktop desktop = Desktop.getDesktop();
        // The handler is installed only where the desktop supports open-file events; it receives
        // files the system asks the application to open.
        if (desktop != null && desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
            desktop.setOpenFileHandler(new FileOpeningHandler(controller));
        }
    }

    /**
     * Forwards each event's file list to the same sequential display path used for startup
     * arguments; a null controller is rejected at construction.
     */
    private static class FileOpeningHandler implements OpenFilesHandler {
        private NLFXMainController controller;

        public FileOpeningHandler(NLFXMainController controller) {
            if (controller == null) {
                throw new IllegalArgumentException("controller is null.");
            }

            this.controller = controller;
        }

        @Override
        public void openFiles(OpenFilesEvent event) {
            List<File> files = event == null ? null : event.getFiles();
            if (files != null && !files.isEmpty()) {
                InitUtilOpenFiles.showInitialFiles(controller, files);
            }
        }
    }
}
