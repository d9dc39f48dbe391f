package jalvazo.project.property.slhmc;

import jalvazo.com.filoide.Filoide;
import jalvazo.project.property.data.AbstractData;

public abstract class HMCAbstractData extends AbstractData {

    protected HMCAbstractData(Filoide root) {
        super(root);
    }
}
