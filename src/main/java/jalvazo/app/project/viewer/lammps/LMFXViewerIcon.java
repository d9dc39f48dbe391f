/*
 * Icon for the LAMMPS viewer: a calculator SVG labelled LAMMPS, styled from gold and two derived
 * colors, with a 1.5em font size.
 */
package jalvazo.app.project.viewer.lammps;

import jalvazo.app.project.viewer.NLFXViewerIcon;
import jalvazo.com.svg.SVGLibrary;

public final class LMFXViewerIcon extends NLFXViewerIcon {

    public LMFXViewerIcon() {
        super(SVGLibrary.SVGData.CALCULATOR, "LAMMPS",
                getColorStyle("gold", "derive(black, 12.0%)", "derive(gray, -14.0%)")
                        + "; -fx-font-size: 1.5em;");
    }
}
