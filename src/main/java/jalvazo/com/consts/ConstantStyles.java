package jalvazo.com.consts;

/**
 * Constant values for styles
 * 
 */
public interface ConstantStyles {

	/**
	 * color for error buttons
	 */
	public static final String ERROR_COLOR = "-fx-base: red";

	/**
	 * color for warning buttons
	 */
	public static final String WARNING_COLOR = "-fx-base: derive(yellow, -20.0%)";

	/**
	 * color for Advance phase buttons 1
	 */
	public static final String ADVANCE_PHASE_COLOR1 = "derive(royalblue, -12.5%)";

	/**
	 * color for Advance phase buttons 2
	 */
	public static final String ADVANCE_PHASE_COLOR2 = "derive(navy, -110.0%)";

	/**
	 * color for Advance phase buttons 3
	 */
	public static final String ADVANCE_PHASE_COLOR3 = "black";

	/**
	 * color for QuantumESPRESSO buttons 1
	 */
	public static final String QUANTUM_ESPRESSO_COLOR1 = "derive(maroon, 8.0%)";

	/**
	 * color for QuantumESPRESSO buttons 2
	 */
	public static final String QUANTUM_ESPRESSO_COLOR2 = "ivory";

	/**
	 * color for QuantumESPRESSO buttons 3
	 */
	public static final String QUANTUM_ESPRESSO_COLOR3 = "derive(black, 42.0%)";

	/**
	 * color for LAMMPS buttons 1
	 */
	public static final String LAMMPS_COLOR1 = "gold";

	/**
	 * color for LAMMPS buttons 2
	 */
	public static final String LAMMPS_COLOR2 = "derive(black, 12.0%)";

	/**
	 * color for LAMMPS buttons 3
	 */
	public static final String LAMMPS_COLOR3 = "derive(gray, -14.0%)";

	/**
	 * color for NWChem buttons 1
	 */
	public static final String NWCHEM_COLOR1 = "lime";

	/**
	 * color for NWChem buttons 2
	 */
	public static final String NWCHEM_COLOR2 = "snow";

	/**
	 * color for NWChem buttons 3
	 */
	public static final String NWCHEM_COLOR3 = "derive(black, 42.0%)";

	/**
	 * color for 3-body TB buttons 1
	 */
	public static final String THREE_BODY_TB_COLOR1 = "derive(indigo, -45.0%)";

	/**
	 * color for 3-body TB buttons 2
	 */
	public static final String THREE_BODY_TB_COLOR2 = "gainsboro";

	/**
	 * color for 3-body TB buttons 3
	 */
	public static final String THREE_BODY_TB_COLOR3 = "derive(black, 42.0%)";

	/**
	 * color for NNP buttons 1
	 */
	public static final String NNP_COLOR1 = "derive(slategrey, -57.0%)";

	/**
	 * color for NNP buttons 2
	 */
	public static final String NNP_COLOR2 = "yellow";

	/**
	 * color for NNP buttons 3
	 */
	public static final String NNP_COLOR3 = "derive(gray, -12.0%)";

	/**
	 * color for SL-HMC buttons 1
	 */
	public static final String SLHMC_COLOR1 = "derive(slategrey, -57.0%)";

	/**
	 * color for SL-HMC buttons 2
	 */
	public static final String SLHMC_COLOR2 = "yellow";

	/**
	 * color for SL-HMC buttons 3
	 */
	public static final String SLHMC_COLOR3 = "derive(gray, -12.0%)";

}
