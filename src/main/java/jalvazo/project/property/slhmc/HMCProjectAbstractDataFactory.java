/*
 * Abstract base for factories of slhmc project data; it limits the data type to subtypes of
 * HMCProjectAbstractData and adds nothing else.
 */
package jalvazo.project.property.slhmc;

import jalvazo.project.property.data.ProjectAbstractDataFactory;

public abstract class HMCProjectAbstractDataFactory<T extends HMCProjectAbstractData> extends ProjectAbstractDataFactory<T> {

    protected HMCProjectAbstractDataFactory() {
        super();
    }
}
