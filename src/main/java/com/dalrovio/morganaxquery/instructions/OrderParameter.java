package com.dalrovio.morganaxquery.instructions;

import com.dalrovio.morganaxquery.configuration.Collation;

/**
 * Helper class: ordering parameters
 * 
 *
 */
class OrderParameter {
	// Ordering of values
	private final boolean ascendingOrder;
	// The factor required in compare operations
	private final int sortFactor;
	// empty least parameter
	private final boolean emptyLeast;
	// The collation
	private final Collation collation;
	
	/**
	 * Constructor
	 * @param ascendingOrder
	 * @param emptyLeast
	 * @param collation
	 */
	protected OrderParameter(boolean ascendingOrder, boolean emptyLeast,
			Collation collation) {
		super();
		this.ascendingOrder = ascendingOrder;
		this.emptyLeast = emptyLeast;
		this.collation = collation;
		// Every comparison result is multiplied by sortFactor, so descending order is the
		// ascending result with its sign flipped, for example 1 becomes -1.
		if (!this.ascendingOrder) sortFactor=-1;
			else sortFactor=1;
	}

	/**
	 * Get the sort factor (-1 for descending order, 1 for ascending order)
	 * @return the sort factor
	 */
	protected int getSortFactor() {
		return sortFactor;
	}

	/**
	 * Get the collation
	 * @return The collation
	 */
	protected Collation getCollation() {
		return collation;
	}

	/**
	 * The empty-least setting
	 * @return
	 */
	protected boolean getEmptyLeast() {
		return emptyLeast;
	}
}
