package jalvazo.com.jupyter;

// a view of a Jupyter server: the structure uploaded to it, and its files read back
public interface JupyterView {

    public JupyterMode getMode();

    // the path, relative to the server's root folder, of the structure uploaded last; null if none
    public String getUploadedFilePath();

    // whether the code to read the structure also shows it with NGLView
    public boolean isUsingNGLView();

    // NGLView through nglview.show_ase (molecules) rather than ase.visualize.view
    public boolean isNGLViewForMolecule();

    // the text of a file of the server; null if it cannot be read
    public String downloadFromJupyter(String path);
}
