package jalvazo.com.consts;

import jalvazo.com.env.Environments;

/**
 * Constant values for atoms
 * 
 */
public interface ConstantAtoms {

	/**
	 * max number of elements
	 */
	public static final int MAX_NUM_ELEMS = Environments.getProp().getIntProperty(
			"max_num_elems", 64);

	/**
	 * max number of atoms
	 */
	public static final int MAX_NUM_ATOMS = Environments.getProp().getIntProperty(
			"max_num_atoms", 100000);

	/**
	 * max number of atoms for representation of atoms
	 */
	public static final int MAX_NUM_ATOMS_TO_RESOLVE_ATOMS = Environments.getProp().getIntProperty(
			"max_num_atoms_to_resolve_atoms", 2500);

	/**
	 * max number of atoms for representation of bonds
	 */
	public static final int MAX_NUM_ATOMS_TO_RESOLVE_BONDS = Environments.getProp().getIntProperty(
			"max_num_atoms_to_resolve_bonds", 25000);

	/**
	 * max number of QM atoms
	 */
	public static final int MAX_NUM_QM_ATOMS = Environments.getProp().getIntProperty(
			"max_num_qm_atoms", 128);

	/**
	 * default atomic magnetization
	 */
	public static final double DEFAULT_ATOMIC_MAGNETIZATION = Environments.getProp().getDoubleProperty(
			"default_atomic_magnetization", 0.2);
}
