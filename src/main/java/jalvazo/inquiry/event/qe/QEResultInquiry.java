/*
 * Base for read-only inquiries on a project's computed results. It takes the property object of
 * the QE project, passes it to the subclass's execute(QEProjectProperty), and returns null when
 * the property is absent.
 */
package jalvazo.inquiry.event.qe;

import jalvazo.project.property.qe.QEProjectProperty;
import jalvazo.project.qe.QEProject;

public abstract class QEResultInquiry extends QEProjectInquiry {

    protected QEResultInquiry(String path) {
        super(path, false);
    }

    @Override
    protected String execute(QEProject qeProject) {
        if (qeProject == null) {
            return null;
        }

        QEProjectProperty property = qeProject.getProperty();
        if (property == null) {
            return null;
        }

        return this.execute(property);
    }

    protected abstract String execute(QEProjectProperty property);
}
