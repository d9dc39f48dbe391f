/*
 * Viewer icon for NNP: a calculator glyph labelled "NNP" with fixed colour styles.
 */
package jalvazo.app.project.viewer.nnp;

import jalvazo.app.project.viewer.NLFXViewerIcon;
import jalvazo.com.svg.SVGLibrary;

public final class NNPFXViewerIcon extends NLFXViewerIcon {

    public NNPFXViewerIcon() {
        super(SVGLibrary.SVGData.CALCULATOR,
                "NNP",
                NLFXViewerIcon.getColorStyle("derive(slategrey, -57.0%)", "yellow", "derive(gray, -12.0%)"));
    }
}
