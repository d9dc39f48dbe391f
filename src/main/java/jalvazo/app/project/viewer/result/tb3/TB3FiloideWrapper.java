/*
 * Pairs a listed Filoide with the TB3 run type whose log it is, or with null for julia, output and
 * error files; its ordering comes from FiloideWrapper.
 */
package jalvazo.app.project.viewer.result.tb3;

import jalvazo.app.project.viewer.result.FiloideWrapper;
import jalvazo.com.filoide.Filoide;
import jalvazo.run.tb3.type.TB3RunningType;

public final class TB3FiloideWrapper extends FiloideWrapper {

	private TB3RunningType tb3Type;

	protected TB3FiloideWrapper(Filoide filoide) {
		this(filoide, null);
	}

	protected TB3FiloideWrapper(Filoide filoide, TB3RunningType tb3Type) {
		super(filoide);

		this.tb3Type = tb3Type;
	}

	protected TB3RunningType getTB3Type() {
		return this.tb3Type;
	}

}
