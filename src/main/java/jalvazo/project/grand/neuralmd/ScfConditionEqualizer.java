/*
 * Keeps the SCF conditions of several QE inputs, registered by project name, equal to one another.
 * putQEInput first overwrites the new input's pseudopotentials, Hubbard U values and traced SYSTEM
 * values with those of earlier inputs, then attaches listeners so that later edits to that input
 * are pushed to every other registered input. While one edit is being pushed, isBusy makes the
 * listeners fired by those writes return early, so changes do not bounce back. The traced names
 * and whether the class is active come from properties read once at class load.
 */
package jalvazo.project.grand.neuralmd;

import jalvazo.com.consts.ConstantAtoms;
import jalvazo.com.env.Environments;
import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.QESecondaryInput;
import jalvazo.input.qe.card.QEAtomicSpecies;
import jalvazo.input.qe.card.QECardEvent;
import jalvazo.input.qe.card.QECardListener;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValue;
import jalvazo.input.qe.namelist.QEValueBase;
import jalvazo.input.qe.namelist.QEValueListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScfConditionEqualizer {

	/**
	 * Defaults to true. When false, putQEInput returns at once, so the map stays empty and every
	 * listener-driven method has nothing to do.
	 */
	private static final boolean USE_SCF_EQUALIZER = Environments.getProp().getBoolProperty("neuralmd_scf_equalizer",
			true);

	/**
	 * Null when the property is unset, in which case only the defaults are traced.
	 */
	private static final String EQUALIZING_ITEMS = Environments.getProp()
			.getProperty("neuralmd_scf_equalizing_items", null);

	private static final String NAME_HUBBARD_U = "hubbard_u";

	private static final int MAX_NUM_ELEMS = ConstantAtoms.MAX_NUM_ELEMS;

	private static final String[] TRACED_VALUES;

	private static final String[] DEFAULT_TRACED_VALUES = { "ecutwfc", "ecutrho", "ecutfock", "occupations", "smearing",
			"degauss", "input_dft", "vdw_corr", "dftd3_version", "dftd3_threebody", "xdm3_a1", "xdm3_a2",
			"lda_plus_u", "lda_plus_u_kind" };

	static {
		// Builds TRACED_VALUES from the defaults followed by extra names from the property. Extra
		// names are split on runs of whitespace or commas, and empty or already-listed tokens are
		// skipped. For example, "nbnd, nspin ecutwfc" appends nbnd and nspin, because ecutwfc is
		// already present.
		List<String> tracedValues = new ArrayList<>();

		for (String tracedValue : DEFAULT_TRACED_VALUES) {
			tracedValues.add(tracedValue);
		}

		if (EQUALIZING_ITEMS != null && !EQUALIZING_ITEMS.isBlank()) {
			String[] equalizingItems = EQUALIZING_ITEMS.trim().split("[\\s,]+");

			if (equalizingItems != null && equalizingItems.length > 0) {
				for (String tracedValue : equalizingItems) {
					tracedValue = tracedValue == null ? null : tracedValue.trim();

					// A leading comma produces an empty first token from split, and this check
					// drops it.
					if (tracedValue != null && !tracedValue.isEmpty()) {
						if (!tracedValues.contains(tracedValue)) {
							tracedValues.add(tracedValue);
						}
					}
				}
			}
		}

		TRACED_VALUES = tracedValues.toArray(new String[tracedValues.size()]);
	}

	/**
	 * Keyed by project name. Insertion order makes the earliest registered input the first
	 * reference consulted.
	 */
	private Map<String, QEInput> inputs;

	/**
	 * Set while an edit is being pushed to the other inputs, so that listeners triggered by those
	 * writes do not start another round.
	 */
	private boolean isBusy;

	protected ScfConditionEqualizer() {
		this.inputs = new LinkedHashMap<>();

		this.isBusy = false;
	}

	/**
	 * Ignores the call when the equalizer is disabled, the name is null or empty, or the input is
	 * null. Reusing a name replaces that map entry.
	 */
	protected void putQEInput(String projectName, QEInput input) {
		if (!USE_SCF_EQUALIZER) {
			return;
		}

		if (projectName == null || projectName.isEmpty()) {
			return;
		}

		if (input == null) {
			return;
		}

		QEAtomicSpecies atomicSpecies = input.getCard(QEAtomicSpecies.class);
		QENamelist nmlSystem = input.getNamelist("SYSTEM");

		if (atomicSpecies != null) {
			// The first input registered has no reference, so it keeps its own values and becomes
			// the reference for later ones.
			if (!this.inputs.isEmpty()) {
				int numSpecies = atomicSpecies.numSpecies();

				for (int i = 0; i < numSpecies; i++) {
					String label = atomicSpecies.getLabel(i);
					if (label == null || label.isEmpty()) {
						continue;
					}

					// take the pseudo potential and Hubbard U from the first input having the same species
					for (QEInput refInput : this.inputs.values()) {
						QEAtomicSpecies refAtomicSpecies = refInput == null ? null
								: refInput.getCard(QEAtomicSpecies.class);
						if (refAtomicSpecies == null || !refAtomicSpecies.hasSpecies(label)) {
							continue;
						}

						int refIndex = refAtomicSpecies.indexOfSpecies(label);
						atomicSpecies.setPseudoPotential(i, refAtomicSpecies.getPseudoName(refIndex));

						QENamelist refNmlSystem = refInput.getNamelist("SYSTEM");
						if (nmlSystem != null && refNmlSystem != null) {
							String name = NAME_HUBBARD_U + "(" + Integer.toString(i + 1) + ")";
							String refName = NAME_HUBBARD_U + "(" + Integer.toString(refIndex + 1) + ")";

							QEValue refValue = refNmlSystem.getValue(refName);
							if (refValue == null) {
								nmlSystem.removeValue(name);
							} else {
								nmlSystem.setValue(QEValueBase.getInstance(name, refValue.getRealValue()));
							}
						}

						break;
					}
				}
			}

			// Attached only after the copying above, so the copying writes do not trigger this
			// equalizer's propagation.
			QECardListener cardListener = event -> this.updateAtomicSpecies(atomicSpecies, event);
			atomicSpecies.addListener(cardListener);
		}

		if (nmlSystem != null) {
			if (!this.inputs.isEmpty()) {
				// Each traced value is taken from the first registered input that has a SYSTEM
				// namelist. If that input lacks the value, it is removed here too.
				for (String name : TRACED_VALUES) {
					for (QEInput refInput : this.inputs.values()) {
						QENamelist refNmlSystem = refInput == null ? null : refInput.getNamelist("SYSTEM");
						if (refNmlSystem == null) {
							continue;
						}

						QEValue refValue = refNmlSystem.getValue(name);
						if (refValue == null) {
							nmlSystem.removeValue(name);
						} else {
							nmlSystem.setValue(refValue);
						}

						break;
					}
				}
			}

			QEValueListener valueListener = value -> this.updateNmlSystem(nmlSystem, value);
			for (String name : TRACED_VALUES) {
				nmlSystem.addListener(name, valueListener);
			}

			if (atomicSpecies != null) {
				// Listeners are added for every position up to MAX_NUM_ELEMS, whatever the current
				// species count. updateHubbardU ignores positions beyond the species that exist
				// when it fires.
				for (int i = 0; i < MAX_NUM_ELEMS; i++) {
					// The lambda needs an effectively final copy of the loop counter.
					int index = i;
					QEValueListener listenerU = value -> this.updateHubbardU(nmlSystem, atomicSpecies, value, index);
					nmlSystem.addListener(NAME_HUBBARD_U + "(" + (i + 1) + ")", listenerU);
				}
			}
		}

		// Registered last, so the new input never serves as its own reference above.
		this.inputs.put(projectName, input);
	}

	/**
	 * Only drops the map entry, so the input no longer acts as a reference or a propagation
	 * target.
	 */
	protected void removeQEInput(String projectName) {
		if (projectName == null || projectName.isEmpty()) {
			return;
		}

		if (this.inputs.isEmpty()) {
			return;
		}

		this.inputs.remove(projectName);
	}

	private void updateAtomicSpecies(QEAtomicSpecies srcAtomicSpecies, QECardEvent event) {
		if (srcAtomicSpecies == null) {
			return;
		}

		if (this.isBusy) {
			return;
		}

		if (this.inputs.isEmpty()) {
			return;
		}

		// An added or changed entry pushes that one species, and a whole-card change pushes every
		// species. Other event types do nothing.
		switch (event.getEventType()) {

		case QECardEvent.EVENT_TYPE_ENTRY_CHANGED:
		case QECardEvent.EVENT_TYPE_ENTRY_ADDED:
			int srcIndex = event.getIndex();
			if (srcIndex < 0 || srcIndex >= srcAtomicSpecies.numSpecies()) {
				return;
			}

			this.isBusy = true;
			this.applyPseudoPotential(srcAtomicSpecies, srcIndex);
			this.isBusy = false;
			break;

		case QECardEvent.EVENT_TYPE_CARD_CHANGED:
			this.isBusy = true;
			for (int index = 0; index < srcAtomicSpecies.numSpecies(); index++) {
				this.applyPseudoPotential(srcAtomicSpecies, index);
			}
			this.isBusy = false;
			break;

		}
	}

	/**
	 * Sends one species' pseudopotential to every other registered input that has a species with
	 * the same label. An empty label or pseudo name is ignored, and inputs that already use the
	 * same pseudo name are skipped.
	 */
	private void applyPseudoPotential(QEAtomicSpecies srcAtomicSpecies, int srcIndex) {
		String srcLabel = srcAtomicSpecies.getLabel(srcIndex);
		String srcPseudoName = srcAtomicSpecies.getPseudoName(srcIndex);

		if (srcLabel == null || srcLabel.isEmpty()) {
			return;
		}

		if (srcPseudoName == null || srcPseudoName.isEmpty()) {
			return;
		}

		for (QEInput dstInput : this.inputs.values()) {
			if (dstInput == null) {
				continue;
			}

			QEAtomicSpecies dstAtomicSpecies = dstInput.getCard(QEAtomicSpecies.class);
			if (dstAtomicSpecies == null || dstAtomicSpecies == srcAtomicSpecies) {
				continue;
			}

			// For a secondary input, the parent input's species card is written instead.
			if (dstInput instanceof QESecondaryInput) {
				dstInput = ((QESecondaryInput) dstInput).getParentInput();
				dstAtomicSpecies = dstInput == null ? null : dstInput.getCard(QEAtomicSpecies.class);
				if (dstAtomicSpecies == null) {
					continue;
				}
			}

			int dstIndex = dstAtomicSpecies.indexOfSpecies(srcLabel);
			if (dstIndex < 0 || srcPseudoName.equals(dstAtomicSpecies.getPseudoName(dstIndex))) {
				continue;
			}

			dstAtomicSpecies.setPseudoPotential(dstIndex, srcPseudoName);
		}
	}

	/**
	 * Copies a changed traced value into the SYSTEM namelist of every other registered input.
	 */
	private void updateNmlSystem(QENamelist srcNmlSystem, QEValue srcValue) {
		if (srcNmlSystem == null) {
			return;
		}

		if (this.isBusy) {
			return;
		}

		if (this.inputs.isEmpty()) {
			return;
		}

		this.isBusy = true;

		for (QEInput dstInput : this.inputs.values()) {
			QENamelist dstNmlSystem = dstInput == null ? null : dstInput.getNamelist("SYSTEM");
			if (dstNmlSystem == null || dstNmlSystem == srcNmlSystem) {
				continue;
			}

			if (srcValue == null) {
				dstNmlSystem.removeValue(srcValue);
			} else {
				dstNmlSystem.setValue(srcValue);
			}
		}

		this.isBusy = false;
	}

	/**
	 * srcIndex is the 0-based species position bound when the listener for hubbard_u(srcIndex+1)
	 * was created. Values are matched by species label, not position: if the changed source
	 * species is Fe and Fe is the first species in another input, that input's hubbard_u(1)
	 * receives the real value. A null value removes it.
	 */
	private void updateHubbardU(QENamelist srcNmlSystem, QEAtomicSpecies srcAtomicSpecies, QEValue srcValue,
			int srcIndex) {
		if (srcNmlSystem == null) {
			return;
		}

		if (srcAtomicSpecies == null) {
			return;
		}

		// Positions with no species behind them are ignored.
		if (srcIndex < 0 || srcAtomicSpecies.numSpecies() <= srcIndex) {
			return;
		}

		if (this.isBusy) {
			return;
		}

		if (this.inputs.isEmpty()) {
			return;
		}

		String srcLabel = srcAtomicSpecies.getLabel(srcIndex);
		if (srcLabel == null || srcLabel.isEmpty()) {
			return;
		}

		this.isBusy = true;

		for (QEInput dstInput : this.inputs.values()) {
			QENamelist dstNmlSystem = dstInput == null ? null : dstInput.getNamelist("SYSTEM");
			QEAtomicSpecies dstAtomicSpecies = dstInput == null ? null : dstInput.getCard(QEAtomicSpecies.class);

			if (dstNmlSystem == null || dstNmlSystem == srcNmlSystem) {
				continue;
			}

			if (dstAtomicSpecies == null || dstAtomicSpecies == srcAtomicSpecies) {
				continue;
			}

			int dstIndex = dstAtomicSpecies.indexOfSpecies(srcLabel);
			if (dstIndex < 0) {
				continue;
			}

			String dstName = NAME_HUBBARD_U + "(" + Integer.toString(dstIndex + 1) + ")";

			if (srcValue == null) {
				dstNmlSystem.removeValue(dstName);
			} else {
				dstNmlSystem.setValue(QEValueBase.getInstance(dstName, srcValue.getRealValue()));
			}
		}

		this.isBusy = false;
	}
}
